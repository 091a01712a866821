/*
 * Shows the current access level named by MainActivity.tPermission and opens StartPassword so the
 * user can change it.
 */
package com.weldaren.dgsandroidcfg.Configpages;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.weldaren.dgsandroidcfg.MainActivity;
import com.weldaren.dgsandroidcfg.R;
import com.weldaren.dgsandroidcfg.StartPassword;

public class frag4 extends Fragment {

    String[] perm_title;

    //Fragment Createview
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView4 = inflater.inflate(R.layout.tab4lav, container, false);

        Button btn_edit = rootView4.findViewById(R.id.btn_edit);
        TextView textPermission = rootView4.findViewById(R.id.textPermission);

        // The array is indexed by Permission ordinal, so it needs one entry per constant, in
        // declaration order.
        perm_title = getResources().getStringArray(R.array.permission_title);

        // A null level is replaced in the shared static field, so the other pages that check
        // tPermission also see UnAuth from then on.
        if(MainActivity.tPermission==null)
            MainActivity.tPermission = MainActivity.Permission.UnAuth;

        textPermission.setText(perm_title[MainActivity.tPermission.ordinal()]);

        btn_edit.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The new level is set outside this fragment; this view shows
                                    // it only when it is created again.
                                    Intent in = new Intent(getActivity(), StartPassword.class);
                                    startActivity(in);
                                }
                            }
        );
        return rootView4;
    }


}//конец класса фрагмента 4
