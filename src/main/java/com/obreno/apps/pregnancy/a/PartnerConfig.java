/*
 * Partner variant of DefaultConfig. Its single eagerly created instance is what BaseHost.getConfig
 * hands out. It changes the brand, adds a hospital appointment tab before More, fills in the
 * registration and profile field lists, and fixes the premium flag, variant id and column count.
 * Every other setting comes from DefaultConfig.
 */
package com.obreno.apps.pregnancy.a;

import com.obreno.apps.pregnancy.MainTab;
import com.obreno.apps.pregnancy.view.registration.AttributeType;

import java.util.Arrays;
import java.util.List;

class PartnerConfig extends DefaultConfig {

    /**
     * Created during class initialization and never reassigned, so getInstance never returns null.
     */
    private static Config instance = new PartnerConfig();

    public static Config getInstance() {
        return instance;
    }

    @Override
    public Brand getBrand() {
        return Brand.LVHN;
    }

    @Override
    public MainTab[] getTabs() {
        return new MainTab[] {
                MainTab.BABY,
                MainTab.DOCTOR_SAYS,
                MainTab.ORGANIZER,
                MainTab.TOOLS,
                MainTab.HOSPITAL_APPOINTMENT,
                MainTab.MORE,
                MainTab.SETTINGS,
                MainTab.RESET
        };
    }

    @Override
    public List<AttributeType> getRegistrationFields() {
        // Arrays.asList builds a new fixed-size list on each call. Elements can be set, but add or
        // remove throws UnsupportedOperationException.
        return Arrays.asList(
            AttributeType.GIVEN_NAME,
            AttributeType.FAMILY_NAME,
            AttributeType.DATE_OF_BIRTH,
            AttributeType.EMAIL,
            AttributeType.POSTAL_CODE,
            AttributeType.DUE_DATE,
            AttributeType.BABY_GENDER
        );
    }

    @Override
    public List<AttributeType> getProfileFields() {
        // Same fields as registration, except that GUID comes first and BABY_GENDER is absent.
        return Arrays.asList(
                AttributeType.GUID,
                AttributeType.GIVEN_NAME,
                AttributeType.FAMILY_NAME,
                AttributeType.DATE_OF_BIRTH,
                AttributeType.EMAIL,
                AttributeType.POSTAL_CODE,
                AttributeType.DUE_DATE
        );
    }

    @Override
    public boolean isPremium() {
        return true;
    }

    @Override
    public int getVariantId() {
        return 42;
    }

    @Override
    public int getColumnCount() {
        return 5;
    }
}
