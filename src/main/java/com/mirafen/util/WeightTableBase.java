/*
 * Supplies a weight table per locale: the static lookup settles the locale id, reuses a table the
 * group already caches, or else builds one through the locale factory, initialises it and
 * registers it with the group.
 */
package com.mirafen.util;

public class WeightTableBase
extends JS {
    static Class class$com$mirafen$util$WeightTable;

    @Override
    protected void addIgnorableRanges() {
        // Nine ranges are registered, each with an empty string, before the rule calls.
        this.addRange('\0', '\u036f', "");
        this.addRange('\u1e00', '\u1eff', "");
        this.addRange('\u2000', '\u267f', "");
        this.addRange('\u2700', '\u27bf', "");
        this.addRange('\u2800', '\u28ff', "");
        this.addRange('\ufb00', '\ufb4f', "");
        this.addRange('\ufe20', '\ufe2f', "");
        this.addRange('\ufe50', '\ufe6f', "");
        this.addRange('\uff00', '\uffef', "");
        this.addRules("");
        this.addExtraRules("");
    }

    public static WeightTableBase getWeightTable(LockableGroup group) {
        // A null group passes locale id 0, which the overload replaces with the default locale.
        return WeightTableBase.getWeightTable(group, group != null ? group.getUILocale() : 0);
    }

    public static WeightTableBase getWeightTable(LockableGroup group, int localeId) {
        if (localeId == 0) {
            localeId = LocaleUtil.getDefault();
        }
        // Ids that are not regional locales fall back to one fixed id.
        if (!LocaleUtil.isKindOfRegionalLocale(localeId)) {
            localeId = 1415342;
        }
        WeightTableBase reply = null;
        LocaleObject localeObj = null;
        localeObj = group != null ? group.getLocaleObj(WeightTableBase.getObjType(), localeId, localeId) : null;
        if (localeObj == null) {
            try {
                // The class reference is cached in the static field after first use; any creation
                // failure falls back to a plain base instance.
                reply = (WeightTableBase)LocaleFactory.createLocalizedInstance(class$com$mirafen$util$WeightTable == null ? (class$com$mirafen$util$WeightTable = WeightTableBase.class$("")) : class$com$mirafen$util$WeightTable, localeId);
            }
            catch (Throwable t) {
                reply = new WeightTableBase();
            }
            // Only newly built tables are initialised and added to the group.
            reply.init(localeId);
            if (group != null) {
                group.addLocaleObj(reply);
            }
        } else {
            reply = (WeightTableBase)localeObj;
        }
        return reply;
    }

    static Class class$(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cause) {
            // The checked exception becomes an unchecked error that keeps it as the cause.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(cause);
        }
    }
}
