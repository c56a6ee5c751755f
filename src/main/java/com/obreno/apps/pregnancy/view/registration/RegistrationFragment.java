/*
 * A registration screen fragment whose behaviour comes entirely from BaseRegistrationFragment.
 * newInstance returns a plain instance.
 */
package com.obreno.apps.pregnancy.view.registration;

public class RegistrationFragment extends BaseRegistrationFragment {

    public static BaseRegistrationFragment newInstance() {
        return new RegistrationFragment();
    }
}
