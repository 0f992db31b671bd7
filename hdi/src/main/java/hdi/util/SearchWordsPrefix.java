package hdi.util;

/**
 * Prefixes of search words that name what a word is, written as "prefix:value" (e.g. "npi:1234567890").
 */
public enum SearchWordsPrefix {
    SUBTYPE,
    CODE,
    CAT,
    CODEDATE,
    ID,
    NPI,
    ZIP,
    STATE
}
