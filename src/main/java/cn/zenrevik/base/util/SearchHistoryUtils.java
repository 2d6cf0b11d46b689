/*
 * Keeps up to ten recent search keywords in one setting string, newest first. Each keyword is
 * encoded with Base64Coder and the codes are joined with underscores; add moves a repeated keyword
 * to the front instead of duplicating it, remove filters one out, and getHistoryList splits and
 * decodes them back.
 */
package cn.zenrevik.base.util;

import com.zenrevik.tskit.utils.crypt.Base64Coder;

import java.util.ArrayList;
import java.util.List;

public class SearchHistoryUtils {
    private static final String settingSaveKey = "search_history";
    private static final int MAX_NUM = 10;

    public static void add(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return;
        }
        // An empty history splits into one empty string, which ends up in vals_add but is skipped
        // when writing because empty entries are never appended.
        String history = SettingsUtils.getStringSettings(settingSaveKey);
        if (history.isEmpty()) {
            history = "";
        }
        // The same keyword always yields the same encoded key, which is what lets it be matched
        // against stored entries.
        String key = new String(Base64Coder.encode(keyword.getBytes()
                , keyword.getBytes().length));
        String[] vals = history.split("_");
        String[] vals_add = new String[vals.length + 1];
        for (int i = 0; i < vals_add.length; i++) {
            vals_add[i] = null;
        }
        // The new key goes first and any equal stored entry is skipped, e.g. stored codes "B_A"
        // plus the keyword whose code is A give slots A, B, null and write "A_B".
        vals_add[0] = key;
        int j = 1;
        for (String v : vals) {
            if (!v.equals(key)) {
                vals_add[j] = v;
                j++;
            }
        }
        // Only the first MAX_NUM slots are written, e.g. with ten stored and a new keyword, the
        // new one plus the nine newest old ones are kept; null or empty slots are left out.
        int min = Math.min(vals_add.length, MAX_NUM);
        StringBuffer sb = new StringBuffer();
        sb.append(vals_add[0]);
        for (int i = 1; i < min; i++) {
            if (vals_add[i] != null && !vals_add[i].isEmpty()) {
                sb.append("_");
                sb.append(vals_add[i]);
            }
        }
        SettingsUtils.setStringSettings(settingSaveKey, sb.toString());
    }

    public static void clean() {
        SettingsUtils.setStringSettings(settingSaveKey, "");
    }

    public static List<String> getHistoryList() {
        String sh = SettingsUtils.getStringSettings(settingSaveKey);
        // Returns null, not an empty list, when nothing is stored.
        if (sh == null || sh.isEmpty())
            return null;
        String[] vals = sh.split("_");
        List<String> list = new ArrayList<>();
        for (int i = 0; i < vals.length; i++) {
            // Decoded bytes become a String with the default charset, the same charset add used to
            // get the keyword's bytes.
            String bm64key = new String(Base64Coder.decode(vals[i]));
            list.add(bm64key);
        }
        return list;
    }

    public static void remove(String keyword) {
        if (keyword == null || keyword.trim().isEmpty()) {
            return;
        }
        String history = SettingsUtils.getStringSettings(settingSaveKey);
        if (history.isEmpty()) {
            history = "";
        }
        String key = new String(Base64Coder.encode(keyword.getBytes()
                , keyword.getBytes().length));
        String[] vals = history.split("_");
        StringBuffer sb = new StringBuffer();
        if (vals != null) {
            int exist = 0;
            // Entries equal to the keyword's code are left out and the rest keep their order;
            // exist puts an underscore only between written entries, and an empty history is
            // written back as an empty string.
            for (int i = 0; i < vals.length; i++) {
                if (!vals[i].equals(key)) {
                    if (exist != 0) {
                        sb.append("_");
                    }
                    sb.append(vals[i]);
                    exist++;
                }
            }
        }

        SettingsUtils.setStringSettings(settingSaveKey, sb.toString());
    }
}
