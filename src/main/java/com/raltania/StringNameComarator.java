/*
 * Orders file paths by the names Util.getNameFromFilepath returns for them, compared with a
 * Collator for the default locale, and reduces the result to -1, 0 or 1.
 */
package com.raltania;

import com.raltania.music.Util;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class StringNameComarator implements Comparator<String> {
    @Override
    public int compare(String lhs, String rhs) {
        String name1 = Util.getNameFromFilepath(lhs);
        String name2 = Util.getNameFromFilepath(rhs);
        // A new Collator is fetched on every comparison, so a change of the default locale applies
        // to the next comparison.
        Collator collator = Collator.getInstance(Locale.getDefault());
        return (collator.compare(name1, name2) > 0) ? 1 : ((collator.compare(name1, name2) < 0) ? -1 : 0);
    }
}
