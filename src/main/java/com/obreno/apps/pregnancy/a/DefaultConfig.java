/*
 * Supplies the base Config values: a fixed seven-tab order, a locale-based international flag and
 * variant id, and constants for the remaining settings. The registration and profile field lists
 * are null here, and PartnerConfig replaces them with fixed lists.
 */
package com.obreno.apps.pregnancy.a;

import com.obreno.apps.lvhn.pregnancy.R;
import com.obreno.apps.pregnancy.MainTab;
import com.obreno.apps.pregnancy.model.Frequency;
import com.obreno.apps.pregnancy.view.registration.AttributeType;

import java.util.List;
import java.util.Locale;

public class DefaultConfig implements com.obreno.apps.pregnancy.a.Config {
    /**
     * -1 marks a value not yet computed. After the first getVariantId call on an instance the
     * cached number is returned, so later changes to the default locale are not picked up.
     */
    private int cachedVariantId = -1;

    @Override
    public Brand getBrand() {
        return Brand.MAS;
    }

    public MainTab[] getTabs() {
        return new MainTab[] {MainTab.BABY, MainTab.DOCTOR_SAYS, MainTab.ORGANIZER, MainTab.TOOLS,
                MainTab.MORE, MainTab.SETTINGS, MainTab.RESET};
    }

    public boolean isInternational() {
        // Compares the default locale's three-letter country code, so only a US country gives
        // false. For example, en_US yields "USA" and false, while en_GB yields "GBR" and true.
        return !Locale.getDefault().getISO3Country().equals("USA");
    }

    public int getVariantId() {
        if (cachedVariantId != -1) return cachedVariantId;
        // Russian, Spanish and Chinese locales use 40, all others 43
        cachedVariantId = ((isRussian() || isSpanish() || isChinese()) ? 40 : 43);
        return cachedVariantId;
    }

    public int getVariantCode() {
        // Delegates so that a subclass override of getVariantId, as in PartnerConfig, changes this
        // value as well.
        return getVariantId();
    }

    boolean isChinese() {
        // Prefix match on the language code, so every "zh" locale counts whatever its country.
        return Locale.getDefault().getLanguage().startsWith("zh");
    }

    boolean isSpanish() {
        return Locale.getDefault().getLanguage().startsWith("es");
    }

    boolean isRussian() {
        return Locale.getDefault().getLanguage().startsWith("ru");
    }

    @Override
    public int getMidwifeSaysRes(Frequency frequency) {
        // The frequency is ignored, and every Frequency maps to the same raw resource.
        return R.raw.midwife_says;
    }

    @Override
    public int getDefaultTab() {
        return 0;
    }

    @Override
    public boolean isAltFlow() {
        return false;
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public int getColumnCount() {
        return 4;
    }

    @Override
    public boolean isRegistrationRequired() {
        return false;
    }

    @Override
    public boolean isRegistrationEnabled() {
        return true;
    }

    @Override
    public List<AttributeType> getRegistrationFields() {
        return null;
    }

    @Override
    public List<AttributeType> getProfileFields() {
        return null;
    }

    @Override
    public int getMaxWeek() {
        return 40;
    }

    @Override
    public int getMaxWeeks() {
        return 42;
    }

    @Override
    public boolean isDailyModeEnabled() {
        return true;
    }

    @Override
    public int getDetailResource() {
        return R.raw.tip_detail;
    }

    @Override
    public boolean isAnalyticsEnabled() {
        return true;
    }
}
