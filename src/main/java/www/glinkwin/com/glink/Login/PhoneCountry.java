package www.glinkwin.com.glink.Login;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Country dialling codes for the phone-number spinners. Positions in the spinner are positions in
 * COUNTRIES, so every method here speaks in those indexes. China comes first: a spinner left
 * unselected reads +86.
 */
public class PhoneCountry {
    private static final PhoneCountry[] COUNTRIES = {
            new PhoneCountry("China", "CN", 86),
            new PhoneCountry("Hong Kong", "HK", 852),
            new PhoneCountry("Macao", "MO", 853),
            new PhoneCountry("Taiwan", "TW", 886),
            new PhoneCountry("United States", "US", 1),
            new PhoneCountry("Canada", "CA", 1),
            new PhoneCountry("United Kingdom", "GB", 44),
            new PhoneCountry("Ireland", "IE", 353),
            new PhoneCountry("France", "FR", 33),
            new PhoneCountry("Germany", "DE", 49),
            new PhoneCountry("Italy", "IT", 39),
            new PhoneCountry("Spain", "ES", 34),
            new PhoneCountry("Portugal", "PT", 351),
            new PhoneCountry("Netherlands", "NL", 31),
            new PhoneCountry("Belgium", "BE", 32),
            new PhoneCountry("Switzerland", "CH", 41),
            new PhoneCountry("Austria", "AT", 43),
            new PhoneCountry("Sweden", "SE", 46),
            new PhoneCountry("Norway", "NO", 47),
            new PhoneCountry("Denmark", "DK", 45),
            new PhoneCountry("Finland", "FI", 358),
            new PhoneCountry("Poland", "PL", 48),
            new PhoneCountry("Greece", "GR", 30),
            new PhoneCountry("Turkey", "TR", 90),
            new PhoneCountry("Russia", "RU", 7),
            new PhoneCountry("Ukraine", "UA", 380),
            new PhoneCountry("Israel", "IL", 972),
            new PhoneCountry("Saudi Arabia", "SA", 966),
            new PhoneCountry("United Arab Emirates", "AE", 971),
            new PhoneCountry("Egypt", "EG", 20),
            new PhoneCountry("South Africa", "ZA", 27),
            new PhoneCountry("Nigeria", "NG", 234),
            new PhoneCountry("India", "IN", 91),
            new PhoneCountry("Pakistan", "PK", 92),
            new PhoneCountry("Japan", "JP", 81),
            new PhoneCountry("South Korea", "KR", 82),
            new PhoneCountry("Singapore", "SG", 65),
            new PhoneCountry("Malaysia", "MY", 60),
            new PhoneCountry("Thailand", "TH", 66),
            new PhoneCountry("Vietnam", "VN", 84),
            new PhoneCountry("Indonesia", "ID", 62),
            new PhoneCountry("Philippines", "PH", 63),
            new PhoneCountry("Australia", "AU", 61),
            new PhoneCountry("New Zealand", "NZ", 64),
            new PhoneCountry("Mexico", "MX", 52),
            new PhoneCountry("Brazil", "BR", 55),
            new PhoneCountry("Argentina", "AR", 54),
            new PhoneCountry("Chile", "CL", 56),
            new PhoneCountry("Colombia", "CO", 57),
    };

    private String name;
    private String iso;
    private int code;

    private PhoneCountry(String name, String iso, int code) {
        this.name = name;
        this.iso = iso;
        this.code = code;
    }

    /**
     * The spinner text, e.g. "+86 China".
     */
    @Override
    public String toString() {
        return "+" + code + " " + name;
    }

    /**
     * Index of the phone's country: the SIM's country, else the locale's. China's when the
     * country is not in the table.
     */
    public static int getDefaultSelect(Context ctx) {
        String iso = "";
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null && tm.getSimCountryIso() != null)
            iso = tm.getSimCountryIso();
        if (iso.isEmpty())
            iso = ctx.getResources().getConfiguration().locale.getCountry();
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i].iso.equals(iso.toUpperCase(Locale.US)))
                return i;
        }
        return 0;
    }

    /**
     * Dialling code of the phone's country, 86 when it is not in the table.
     */
    public static int getLocalCode(Context ctx) {
        return COUNTRIES[getDefaultSelect(ctx)].code;
    }

    /**
     * Fills the spinner list with the table. Callers pass lists of PhoneCountry or of String; the
     * spinner shows toString either way.
     */
    public static void countryZipCodeCopy(ArrayList list) {
        for (PhoneCountry country : COUNTRIES) {
            list.add(country);
        }
    }

    /**
     * Index of the country in a "+code-number" account, or -1 when the account has no such
     * prefix or the code is unknown; an empty number gives the phone's own country. Where
     * countries share a code, the phone's own country wins.
     */
    public static int phoneNumberSelect(Context ctx, String phone) {
        if ("".equals(phone))
            return getDefaultSelect(ctx);
        if (phone == null || !phone.startsWith("+") || phone.indexOf('-') < 2)
            return -1;
        int code;
        try {
            code = Integer.parseInt(phone.substring(1, phone.indexOf('-')));
        } catch (NumberFormatException e) {
            return -1;
        }
        int local = getDefaultSelect(ctx);
        if (COUNTRIES[local].code == code)
            return local;
        for (int i = 0; i < COUNTRIES.length; i++) {
            if (COUNTRIES[i].code == code)
                return i;
        }
        return -1;
    }

    /**
     * The dialling code at a spinner position, as digits without "+".
     */
    public static String getSelectString(int position) {
        return String.valueOf(COUNTRIES[position].code);
    }
}
