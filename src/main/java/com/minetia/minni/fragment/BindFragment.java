/*
 * Handles the mobile-binding action by opening the phone registration page.
 */
package com.minetia.minni.fragment;

public class BindFragment extends BaseBindFragment {

    @Override
    public void bindMobile() {
          gotoPager(RegByPhoneFrgment.class,null);
    }

}
