/*
 * Describes the settings the app reads from its host: tab list and default tab, variant numbers,
 * brand, registration and profile field lists, week limits and raw resource ids. DefaultConfig
 * gives the base values and PartnerConfig overrides some of them. BaseHost.getConfig returns the
 * PartnerConfig singleton. Brand bundles the public links and support address for each brand.
 */
package com.obreno.apps.pregnancy.a;

import android.net.Uri;

import com.obreno.apps.pregnancy.MainTab;
import com.obreno.apps.pregnancy.model.Frequency;
import com.obreno.apps.pregnancy.view.registration.AttributeType;

import java.io.Serializable;
import java.util.List;

public interface Config {

    MainTab[] getTabs();

    boolean isInternational();

    int getDefaultTab();

    boolean isAltFlow();

    int getVariantId();

    /**
     * DefaultConfig returns getVariantId here, so overriding getVariantId changes both values.
     */
    int getVariantCode();

    Brand getBrand();

    boolean isPremium();

    int getColumnCount();

    /**
     * The Frequency argument lets an implementation pick a resource per frequency; DefaultConfig
     * ignores it and returns one raw id.
     */
    int getMidwifeSaysRes(Frequency frequency);

    boolean isRegistrationRequired();

    boolean isRegistrationEnabled();

    List<AttributeType> getRegistrationFields();

    List<AttributeType> getProfileFields();

    int getMaxWeek();

    int getMaxWeeks();

    boolean isDailyModeEnabled();

    int getDetailResource();

    boolean isAnalyticsEnabled();

    /**
     * Each constant fixes four positional strings in the order website, Facebook page, Twitter
     * page and support email, so the arguments must keep that order.
     */
    enum Brand implements Serializable {
        MAS("http://www.brand-one.example",
                "http://www.facebook.com/pages/brand-one-page/100000000000001",
                "https://twitter.com/brand_one",
                "support@brand-one.example"),
        OBEM(
                "http://www.brand-two.example/show",
                "https://www.facebook.com/brandtwo",
                "https://twitter.com/brandtwo",
                "app@brand-two.example"),
        CENTRA_STATE("https://www.brand-three.example",
                "https://www.facebook.com/brandthree/",
                "https://twitter.com/brandthree",
                "appsupport@brand-three.example"),
        LVHN("http://www.brand-four.example", "https://www.facebook.com/brandfour",
                "https://twitter.com/brandfour", "support@brand-four.example"),
        SANITAS("http://www.brand-five.example",
                "http://www.brand-five.example/app-facebook",
                "http://www.brand-five.example/app-twitter",
                "usuariosmovil@brand-five.example");

        /**
         * Package-visible with no getter, so only code in this package reads the website string.
         */
        final String website;
        final String facebookUrl;
        final String twitterUrl;
        final String supportEmail;

        Brand(String website, String facebookUrl, String twitterUrl, String supportEmail) {
            this.website = website;
            this.facebookUrl = facebookUrl;
            this.twitterUrl = twitterUrl;
            this.supportEmail = supportEmail;
        }

        /**
         * Parses the stored string on every call instead of keeping a Uri, so each call yields a
         * fresh Uri.
         */
        public Uri getFacebookUri() {
            return Uri.parse(facebookUrl);
        }

        public Uri getTwitterUri() {
            return Uri.parse(twitterUrl);
        }

        public String getSupportEmail() {
            return supportEmail;
        }
    }
}
