package hdi.util;

import hdi.model.orgperson.OrgOrPerson;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Builds the lower-case search words of claims, payments, persons, codes and files. Every method
 * returns or fills a mutable set and skips null or blank values.
 */
public class SearchWordsUtils {

    /**
     * Words are split at whitespace and at these characters. Dots, dashes, colons and apostrophes
     * inside a word are kept, so "code:99213", "2024-01-05" and "file.txt" stay whole.
     */
    private static final Pattern WORD_SEPARATORS = Pattern.compile("[\\s,;/\\\\|()\\[\\]{}<>\"*=?!]+");
    /**
     * Stripped from both ends of a word: "Type:" gives "type", "Inc." gives "inc".
     */
    private static final String EDGE_CHARS = ".:-'_#&+";

    /**
     * @return a new mutable set with the words of all non-null fields
     */
    public static Set<String> tokenizeTextFields(Collection<String> textFields) {
        Set<String> words = new HashSet<>();
        if (textFields != null) {
            for (String textField : textFields) {
                addTokens(words, textField);
            }
        }
        return words;
    }

    /**
     * @return a new mutable set with the words of all non-null fields
     */
    public static Set<String> tokenizeTextFields(String... textFields) {
        if (textFields == null) {
            return new HashSet<>();
        }
        return tokenizeTextFields(Arrays.asList(textFields));
    }

    /**
     * Adds "prefix:value" in lower case; a date is written in ISO form (yyyy-MM-dd). Null and blank
     * values add nothing.
     */
    public static void addWordWithPrefix(Set<String> words, SearchWordsPrefix prefix, Object value) {
        if (value == null) {
            return;
        }
        String s = StringUtils.strip(value.toString());
        if (StringUtils.isEmpty(s)) {
            return;
        }
        words.add(StringUtils.toRootLowerCase(prefix.name()) + ":" + StringUtils.toRootLowerCase(s));
    }

    public static void addWordsWithPrefix(Set<String> words, SearchWordsPrefix prefix, Collection<String> values) {
        if (values == null) {
            return;
        }
        for (String value : values) {
            addWordWithPrefix(words, prefix, value);
        }
    }

    /**
     * Prepares the person's own search words (prepForPersistence) and adds them. A null person adds
     * nothing.
     */
    public static void prepPersonSearchWords(Set<String> words, OrgOrPerson person) {
        if (person == null) {
            return;
        }
        person.prepForPersistence();
        if (person.searchWords() != null) {
            words.addAll(person.searchWords());
        }
    }

    private static void addTokens(Set<String> words, String text) {
        if (StringUtils.isBlank(text)) {
            return;
        }
        for (String token : WORD_SEPARATORS.split(StringUtils.toRootLowerCase(text))) {
            String word = StringUtils.strip(token, EDGE_CHARS);
            if (StringUtils.isNotEmpty(word)) {
                words.add(word);
            }
        }
    }
}
