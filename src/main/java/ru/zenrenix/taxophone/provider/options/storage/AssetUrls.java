package ru.zenrenix.taxophone.provider.options.storage;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.provider.options.OptionsProvider;

/**
 * Класс для формирования URL ассета
 */
public class AssetUrls {

    /**
     * Метод получает из ссылки название ассета.
     *
     * @param oldUrl полная ссылка, в конце которой указывается название ассета
     * @return название ассета, если указано иначе ""
     */
    public static String getAssetName(String oldUrl) {
        if (TextUtils.isEmpty(oldUrl)) {
            return "";
        }

        if (oldUrl.lastIndexOf("?asset=") == -1) {
            return "";
        }

        return oldUrl.substring(
                oldUrl.lastIndexOf("?asset=") + "?asset=".length(),
                oldUrl.length()
        );
    }

    /**
     * Метод для получения url ассета из настроек
     *
     * @param optionsKey  ключ нужного значения в настройках
     * @param defaultPath путь по умолчанию, если файла с настройками нет или в настройках не
     *                    указан путь
     * @return путь по умолчанию с названием ассета, если оно указано
     */
    public static String getOptionAssetUrl(String defaultPath, String optionsKey) {
        // With no option value the path is "", the file name is "" too, and the default path comes
        // back unchanged.
        String path = OptionsJsonReader.getOptionValue(optionsKey);
        final String fileName = OptionsProvider.getInstance()
                .getFileName(path);
        return appendAssetName(defaultPath, fileName);
    }

    /**
     * Метод формирует url для ассетов
     *
     * @param defaultPaths путь по умолчанию, если файла с настройками нет или в настройках не
     *                     указан путь
     * @return массив путей из ассета и если его нет то массив по умолчанию
     */
    public static List<String> resolveAssetUrls(List<String> defaultPaths) {
        List<String> paths = OptionsJsonReader.getScreenUrls("guide_screens");
        final List<String> newPaths = new ArrayList<>();

        final OptionsProvider optionsProvider = OptionsProvider.getInstance();

        // Falls back to the defaults when either list is empty or the sizes differ. The default
        // list itself is changed in place here. It must be modifiable whenever it may contain ""
        // or null.
        if (defaultPaths == null || defaultPaths.size() <= 0 || paths == null || paths.size() <= 0
                || defaultPaths.size() != paths.size()) {
            if (defaultPaths != null) {
                defaultPaths.removeAll(Arrays.asList("", null));
            }
            return defaultPaths;
        }

        // Defaults and option URLs are paired by position.
        for (int i = 0, size = defaultPaths.size(); i < size; i++) {
            String defaultPath = defaultPaths.get(i);
            String path = paths.get(i);
            final String fileName = optionsProvider.getFileName(path);
            newPaths.add(appendAssetName(defaultPath, fileName));
        }
        // Empty default paths become "" and are dropped here, so the result can be shorter than
        // the input.
        newPaths.removeAll(Arrays.asList("", null));
        return newPaths;
    }

    private static String appendAssetName(String url, String name) {
        if (TextUtils.isEmpty(url)) {
            return "";
        }
        return TextUtils.isEmpty(name) ? url : url + "?asset=" + name;
    }
}
