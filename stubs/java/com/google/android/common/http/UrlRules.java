// Stand-in for the device's URL rewrite rules (com.google.android.common.http.UrlRules), written
// from this project's callers. The rules are read through a ContentResolver from the device
// setting Settings.Global "url_rules": one rule a line, the first whose prefix starts the address
// wins, written either
//   <prefix> rewrite <new prefix>    the prefix is replaced by the new one
//   <prefix> block                   nothing may open the address
package com.google.android.common.http;

import android.content.ContentResolver;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public class UrlRules {
    /** The name of the setting that holds the rules. */
    public static final String SETTING = "url_rules";

    /** A rule: an address prefix and its new prefix, null when the rule blocks it. */
    public static class Rule {
        /** Keeps every address as it is; matchRule's answer when no rule matches. */
        public static final Rule DEFAULT = new Rule("", "");

        private final String mPrefix;
        private final String mRewrite;

        Rule(String prefix, String rewrite) {
            mPrefix = prefix;
            mRewrite = rewrite;
        }

        /** Returns the rewritten address, or null when the rule blocks it. */
        public String apply(String url) {
            return mRewrite == null ? null : mRewrite + url.substring(mPrefix.length());
        }
    }

    private final List<Rule> mRules = new ArrayList<Rule>();

    public static UrlRules getRules(ContentResolver resolver) {
        UrlRules rules = new UrlRules();
        String setting = Settings.Global.getString(resolver, SETTING);
        if (setting != null) {
            for (String line : setting.split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 3 && words[1].equals("rewrite")) {
                    rules.mRules.add(new Rule(words[0], words[2]));
                } else if (words.length == 2 && words[1].equals("block")) {
                    rules.mRules.add(new Rule(words[0], null));
                }
            }
        }
        return rules;
    }

    /** Returns the first rule whose prefix starts url, or Rule.DEFAULT. */
    public Rule matchRule(String url) {
        for (Rule rule : mRules) {
            if (url.startsWith(rule.mPrefix)) {
                return rule;
            }
        }
        return Rule.DEFAULT;
    }
}
