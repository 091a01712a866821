/*
 * Shows the settings as tabs in a ViewPager. A FragmentPagerAdapter makes one fragment per entry
 * of the config_tabs array, so the length of that array sets how many tabs appear and what each is
 * titled.
 */
package com.weldaren.dgsandroidcfg.Configpages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;

import com.weldaren.dgsandroidcfg.R;

/**
 * Settings screen: the tabs frag1 to frag4, titled from config_tabs.
 */
public class Config extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);
        final String[] titles = getResources().getStringArray(R.array.config_tabs);
        ViewPager pager = findViewById(R.id.pager);
        pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                // Positions 0 to 2 get frag1 to frag3, and every position from 3 up gets a frag4,
                // so a title array longer than four shows frag4 under each extra title.
                switch (position) {
                    case 0: return new frag1();
                    case 1: return new frag2();
                    case 2: return new frag3();
                    default: return new frag4();
                }
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                // The titles come from the same array as getCount, so every position the pager
                // asks for has a title.
                return titles[position];
            }
        });
    }
}
