/**
 * Language names for the translate form. Name i is the language of
 * UiScreens.sourceLanguageCodes[i] / targetLanguageCodes[i].
 */
public final class LanguageLists {

    public static final String[] sourceLanguageNames = {"Ti\u1ebfng Anh", "Ti\u1ebfng Nga",
            "Ti\u1ebfng Trung", "Ti\u1ebfng Anh", "Ti\u1ebfng Nga", "Ti\u1ebfng Trung"};
    public static final String[] targetLanguageNames = {"Ti\u1ebfng Vi\u1ec7t", "Ti\u1ebfng Anh",
            "Ti\u1ebfng Nga", "Ti\u1ebfng Trung", "Ti\u1ebfng Nga", "Ti\u1ebfng Anh"};
}
