package app.config;

import java.util.ArrayList;

/**
 * The member screen's names for the user-attribute settings of the app data (memberOptions):
 * rows 1 and 2 are gender and age, rows 3 and 4 the two custom fields.
 */
public class MemberOptions {
    private final AppSettings settings;
    public final ArrayList<String> attributeOptions1;
    public final ArrayList<String> attributeOptions2;

    public MemberOptions(AppSettings settings) {
        this.settings = settings;
        attributeOptions1 = settings.genders;
        attributeOptions2 = settings.ageGroups;
    }

    public ArrayList<String> getAttributeOptions3() {
        return settings.getUsersPropertyParam1Values();
    }

    public ArrayList<String> getAttributeOptions4() {
        return settings.getUsersPropertyParam2Values();
    }

    public String getTransferLabel() {
        return settings.getUsersPropertyParam1Name();
    }

    public String getInviteLabel() {
        return settings.getUsersPropertyParam2Name();
    }

    /** The favourite shops are part of the form and one must be chosen. */
    public boolean isAttributeRequired() {
        return settings.isFavoriteShopFlag();
    }

    /** Every row of the form must be filled. */
    public boolean isValidationRequired() {
        return settings.isUsersPropertyRequire();
    }

    /** Membership is open to every user; the setup screens then have a white background. */
    public boolean isMemberOpen() {
        return settings.isUsersPropertyOn();
    }
}
