// Stand-in for the libsoftphone engine's Java API: a peer address resolved for display.
package cz.dorvezo.libsoftphone.data;

import android.telephony.PhoneNumberUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import cz.dorvezo.ali.PeerAddress;

/**
 * A peer address (a SIP URI, a phone number) resolved: its canonical form, a form to show and, for an
 * international phone number, its country.
 */
public final class ResolvedPeerAddress implements AutoCloseable {
    private static final Pattern PHONE_NUMBER = Pattern.compile("\\+?[0-9 ()./-]+");

    /** IOC country codes by international calling code (the main country of a shared code). */
    private static final String COUNTRIES = "1:USA 7:RUS 20:EGY 27:RSA 30:GRE 31:NED 32:BEL 33:FRA 34:ESP 36:HUN "
            + "39:ITA 40:ROU 41:SUI 43:AUT 44:GBR 45:DEN 46:SWE 47:NOR 48:POL 49:GER 51:PER 52:MEX 53:CUB 54:ARG "
            + "55:BRA 56:CHI 57:COL 58:VEN 60:MAS 61:AUS 62:INA 63:PHI 64:NZL 65:SGP 66:THA 76:KAZ 77:KAZ 81:JPN "
            + "82:KOR 84:VIE 86:CHN 90:TUR 91:IND 92:PAK 93:AFG 94:SRI 95:MYA 98:IRI 211:SSD 212:MAR 213:ALG "
            + "216:TUN 218:LBA 220:GAM 221:SEN 222:MTN 223:MLI 224:GUI 225:CIV 226:BUR 227:NIG 228:TOG 229:BEN "
            + "230:MRI 231:LBR 232:SLE 233:GHA 234:NGR 235:CHA 236:CAF 237:CMR 238:CPV 239:STP 240:GEQ 241:GAB "
            + "242:CGO 243:COD 244:ANG 245:GBS 248:SEY 249:SUD 250:RWA 251:ETH 252:SOM 253:DJI 254:KEN 255:TAN "
            + "256:UGA 257:BDI 258:MOZ 260:ZAM 261:MAD 263:ZIM 264:NAM 265:MAW 266:LES 267:BOT 268:SWZ 269:COM "
            + "291:ERI 297:ARU 351:POR 352:LUX 353:IRL 354:ISL 355:ALB 356:MLT 357:CYP 358:FIN 359:BUL 370:LTU "
            + "371:LAT 372:EST 373:MDA 374:ARM 375:BLR 376:AND 377:MON 378:SMR 380:UKR 381:SRB 382:MNE 383:KOS "
            + "385:CRO 386:SLO 387:BIH 389:MKD 420:CZE 421:SVK 423:LIE 501:BIZ 502:GUA 503:ESA 504:HON 505:NCA "
            + "506:CRC 507:PAN 509:HAI 591:BOL 592:GUY 593:ECU 595:PAR 597:SUR 598:URU 670:TLS 673:BRU 674:NRU "
            + "675:PNG 676:TGA 677:SOL 678:VAN 679:FIJ 680:PLW 685:SAM 686:KIR 688:TUV 691:FSM 692:MHL 850:PRK "
            + "852:HKG 855:CAM 856:LAO 880:BAN 886:TPE 960:MDV 961:LBN 962:JOR 963:SYR 964:IRQ 965:KUW 966:KSA "
            + "967:YEM 968:OMA 970:PLE 971:UAE 972:ISR 973:BRN 974:QAT 975:BHU 976:MGL 977:NEP 992:TJK 993:TKM "
            + "994:AZE 995:GEO 996:KGZ 998:UZB 1242:BAH 1246:BAR 1268:ANT 1284:IVB 1340:ISV 1345:CAY 1441:BER "
            + "1473:GRN 1671:GUM 1684:ASA 1758:LCA 1767:DMA 1784:VIN 1787:PUR 1809:DOM 1829:DOM 1849:DOM "
            + "1868:TTO 1869:SKN 1876:JAM 1939:PUR";
    private static final Map<String, String> sCountries = new HashMap<>();

    static {
        for (String entry : COUNTRIES.split(" ")) {
            final int colon = entry.indexOf(':');
            sCountries.put(entry.substring(0, colon), entry.substring(colon + 1));
        }
    }

    private final String mCanonical;
    private final boolean mPhoneNumber;
    private final String mCountry;

    public ResolvedPeerAddress(@Nullable String address) {
        final String user = new PeerAddress(address).get();
        mPhoneNumber = !user.isEmpty() && PHONE_NUMBER.matcher(user).matches();
        mCanonical = mPhoneNumber ? (user.startsWith("+") ? "+" : "") + user.replaceAll("[^0-9]", "") : user;
        mCountry = mPhoneNumber && mCanonical.startsWith("+") ? countryOf(mCanonical.substring(1)) : "";
    }

    private static String countryOf(String digits) {
        for (int length = Math.min(4, digits.length()); length > 0; length--) {
            final String country = sCountries.get(digits.substring(0, length));
            if (country != null) return country;
        }
        return "";
    }

    @NonNull
    public String get() {
        return mCanonical;
    }

    @NonNull
    public String getHumanReadable() {
        if (!mPhoneNumber) return mCanonical;
        final String formatted = PhoneNumberUtils.formatNumber(mCanonical, Locale.getDefault().getCountry());
        return formatted != null ? formatted : mCanonical;
    }

    public boolean isCountryResolved() {
        return !mCountry.isEmpty();
    }

    @NonNull
    public String getCountryOlympicCode() {
        return mCountry;
    }

    @Override
    public void close() {
    }

    @NonNull
    @Override
    public String toString() {
        return mCanonical;
    }
}
