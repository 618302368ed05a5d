/*
 * Static helpers for the UI: modal OK dialogs, package and version lookups, a compact timestamp,
 * regex stripping of markup from lesson text, and wrapping content into HTML pages with inline CSS
 * for a web view. The methods share no state, and each returns or shows its result independently.
 */
package tw.com.renberio.dangdai;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Calendar;
import java.util.Locale;

/**
 * GlobalHelper contains the functions which for universal usage
 */

public class GlobalHelper {
    /**
     * The dialog cannot be cancelled, so the OK button is the only way to dismiss it. Context must
     * be able to show a window, such as an Activity.
     */
    public static void showMessage(Context context, int resID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(resID);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Same as showMessage, but takes a literal string instead of a resource ID.
     */
    public static void showMessageString(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Returns null if the package lookup throws NameNotFoundException, after printing the stack
     * trace.
     */
    public static String getAppVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    public static String getAppInstallerPackageName(Context context) {
        // The installer name can be null, for example when the installer is not known.
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    public static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getNowDateTime() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from zero, hence the +1, so month index 0 prints as "01". The
        // result is year, month, day, hour, minute and second run together, each after the year
        // padded to two digits.
        return String.format(Locale.getDefault(), "%4d%02d%02d%02d%02d%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DATE),
                now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND));
    }

    public static String stripBracketContent(String content) {
        // Removes every <...> tag but keeps the text between tags. Run stripPhoneticContent first,
        // or the phonetic text will survive once its tags are gone.
        return content.replaceAll("<([^>]+)>", "");
    }

    public static String stripPhoneticContent(String content) {
        // Replaces the whole phonetic element, text included, with a space:
        // "A<phonetic>x</phonetic>B" becomes "A B".
        return content.replaceAll("<phonetic>([^<]*)</phonetic>", " ");
    }

    public static String stripBraceContent(String content) {
        // Half- and full-width parentheses can pair in any mix, and the lazy match removes each
        // pair separately: "a(b)c（d）" becomes "ac".
        return content.replaceAll("[(（](.*?)[)）]", ""); // Chinese full width brace: （ ）
    }

    public static String stripSquareBracketContent(String content) {
        // Unlike the other strippers, each [...] becomes a space instead of nothing.
        return content.replaceAll("[\\[](.*?)[\\]]", " ");
    }

    public static String formulateQuizWebText(String content, int fontSize) {
        // This string is the format template, so literal percent signs are doubled. With fontSize
        // 120 the body font becomes 120%.
        String headText = "<style type=\"text/css\">body{font-size:%d%%;line-height:150%%;background-color:transparent;}img{max-width:100%%;}</style>";
        headText = String.format(headText, fontSize);
        // Only CRLF pairs become <br>; a lone \n is left as it is.
        String newContent = content.replace("\r\n", "<br>");
        String resultHtml = String.format("<html><head>%s</head><body>", headText);
        resultHtml += newContent + "</body></html>";
        return resultHtml;
    }

    public static String formulateGrammarWebText(String content) {
        String headText = "<style type=\"text/css\">"
                + "body{background: transparent;padding:0 0 2em 0;}"
                + "h1,h2,p,th,td,li,.normalp {padding: 0;margin: 0;}"
                + "body,h1,h2,p,th,td,ol,ul,li,.normalp {color: #000000;font-size: 13pt;line-height: 180%;font-weight: normal;font-family: sans-serif;}"
                + "@media (min-width: 500px) {"
                + "body,h1,h2,p,th,td,ol,ul,li,.normalp {font-size: 15.6pt;}}"
                + "h1 {color: #741a1b;font-weight: bold;padding-top: 2em;}h1:nth-child(1) {padding-top: 0;}p.textindent {text-indent: 2em;}"
                + "ol.grammar_eg li,.chtext {color: #006999;font-weight: bold;font-size: 13.65pt;}"
                + "@media (min-width: 500px) {"
                + "ol.grammar_eg li,.chtext {font-size: 16.38pt;}}ol.grammar_eg li .pinyin,.pinyin {color: #000000;font-weight: normal;font-size: 13pt;}"
                + "@media (min-width: 500px) {"
                + "ol.grammar_eg li .pinyin,.pinyin {font-size: 15.6pt;}}ol.grammar_eg li .eng,.eng {color: #787878;font-weight: normal;font-size: 13pt;}"
                + "@media (min-width: 500px) {"
                + "ol.grammar_eg li .eng,.eng {font-size: 15.6pt;}}ol ol,ol ol.grammar_eg {list-style: none;text-indent: -1.5em;counter-reset: section;}"
                + "ol ol.grammar_eg li:before,ol ol li:before {counter-increment: section;content: \"(\" counter(section) \") \";}"
                + "ol ol ol.grammar_eg {text-indent: -1.5em;counter-reset: supsection;}"
                + "ol ol ol.grammar_eg li:before {counter-increment: supsection;content: counter(supsection,lower-alpha) \". \";}"
                + ".noliststyletype {list-style: none;}table,li > table {width: 100%;border: #000000 1px solid;border-collapse: collapse;}tr {background-color: #ffffff;}"
                + "tr:nth-child(odd) {background-color: #ffffff;}"
                + "th {font-weight: bold;}th,td {border: #000000 1px solid;padding: 0.5em;vertical-align: top;}"
                + "td > span.chtext {font-size: 13.65pt;}"
                + "@media (min-width: 500px) {"
                + "td > span.chtext {font-size: 16.38pt;}}td .pinyin,td .eng {font-size: 13pt;}"
                + "@media (min-width: 500px) {"
                + "td .pinyin,td .eng {font-size: 15.6pt;}}"
                + ".tablebg1 {background-color: #f2dbdb;}.tablebg2 {background-color: #b8cce4;}.grammarpic,.culturepic {width: 100%;max-width: 768px;margin: 0.5em 0;}"
                + "@media (min-width: 500px) {"
                + ".grammarpic,.culturepic {width: 80%;max-width: 768px;}}"
                + ".underline {text-decoration: underline;}.overline {text-decoration: overline;}"
                + ".center {text-align: center;}.right {text-align: right;}.left {text-align: left;}"
                + ".textred {color: #e71a10;}.textorange {color: #ff8c00;}.textyellow {color: #daa520;}.textgreen {color: #008000;}"
                + ".textblue {color: #0000ff;}.textindigo {color: #000080;}.textpurple {color: #800080;}.textbrown {color: #a52a2a;}"
                + ".textblack {color: #000000;}.bgred {background-color: #ff0000;}.bgorange {background-color: #ffa500;}.bgyellow {background-color: #ffd700;}"
                + ".bggreen {background-color: #32cd32;}.bgblue {background-color: #7feef4;}.bgindigo {background-color: #87ceeb;}.bgpurple {background-color: #ee82ee;}"
                + ".bgolive {background-color: #808000;}.bggray {background-color: #c0c0c0;}</style>";
        // headText goes in as a %s argument, not as the template, so percent signs in the CSS such
        // as 180% need no escaping. The media queries scale fonts by 1.2 at widths of 500px and up
        // (13pt to 15.6pt, 13.65pt to 16.38pt).
        String resultHtml = String.format("<html><head>%s</head><body>", headText);
        resultHtml += content + "</body></html>";
        return resultHtml;
    }
}
