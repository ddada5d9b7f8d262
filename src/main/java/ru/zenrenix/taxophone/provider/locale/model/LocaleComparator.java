package ru.zenrenix.taxophone.provider.locale.model;

import java.util.Comparator;

/**
 * The SYSTEM entry comes first, then the DEFAULT language, then the other languages by code.
 */
public class LocaleComparator implements Comparator<LocaleOption> {
    @Override
    public int compare(LocaleOption first, LocaleOption second) {
        final int byType = Integer.compare(rank(first.getType()), rank(second.getType()));
        if (byType != 0) {
            return byType;
        }
        return first.getCode().compareTo(second.getCode());
    }

    private static int rank(LocaleOption.LocaleType type) {
        switch (type) {
            case SYSTEM:
                return 0;
            case DEFAULT:
                return 1;
            default:
                return 2;
        }
    }
}
