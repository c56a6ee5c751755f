package com.obreno.apps.pregnancy.view.registration;

public class RegistrationFragment extends RegistrationFragment2 {

    /**
     * Declared to return the base type, so callers depend only on RegistrationFragment2.
     */
    public static RegistrationFragment2 newInstance() {
        return new RegistrationFragment();
    }
}
