package hdi.edi.legacyparser;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * The X12 5010 dictionary (resource x12-dictionary.yaml): segment and composite definitions,
 * qualifier-dependent element names and the loop tables of 837P, 837I, 837D, 835 and 834. Loaded
 * once and shared; read-only after loading.
 */
class X12Dictionary {
    static final String RESOURCE = "x12-dictionary.yaml";

    private static X12Dictionary instance;

    private final Map<String, SegDef> segDefs = new HashMap<>();
    private final Map<String, List<EltDef>> composites = new HashMap<>();
    /** "TAG.pos" -> loop id or "*" -> code -> name */
    private final Map<String, Map<String, Map<String, String>>> qualifiedNames = new HashMap<>();
    private final Map<String, List<LoopDef>> loopTables = new HashMap<>();
    private final Map<String, String> nameLoopSuffixes;

    static synchronized X12Dictionary get() {
        if (instance == null) {
            try (InputStream in = X12Dictionary.class.getResourceAsStream(RESOURCE)) {
                if (in == null) {
                    throw new IllegalStateException("Missing resource " + RESOURCE);
                }
                instance = new X12Dictionary(new ObjectMapper(new YAMLFactory()).readTree(in));
            } catch (IOException e) {
                throw new IllegalStateException("Unable to read " + RESOURCE + ": " + e, e);
            }
        }
        return instance;
    }

    private X12Dictionary(JsonNode root) {
        nameLoopSuffixes = pairs(root.path("nameLoopSuffixes").asText());
        // composites first: segment elements refer to them
        root.path("composites").fields().forEachRemaining(e -> composites.put(e.getKey(), eltDefs(e.getValue().asText(), 0)));
        root.path("segments").fields().forEachRemaining(e -> {
            String[] parts = e.getValue().asText().split("\\|", 2);
            segDefs.put(e.getKey(), new SegDef(parts[0], eltDefs(parts.length > 1 ? parts[1] : "", 1)));
        });
        root.path("qualified").fields().forEachRemaining(e -> {
            Map<String, Map<String, String>> byLoop = new HashMap<>();
            e.getValue().fields().forEachRemaining(l -> byLoop.put(l.getKey(), pairs(l.getValue().asText())));
            qualifiedNames.put(e.getKey(), byLoop);
        });
        root.path("transactions").fields().forEachRemaining(e -> {
            List<LoopDef> loops = new ArrayList<>();
            e.getValue().forEach(line -> loops.add(loopDef(line.asText())));
            loopTables.put(e.getKey(), loops);
        });
    }

    /**
     * "A,B=x C=y" -> {A: x, B: x, C: y}
     */
    private static Map<String, String> pairs(String text) {
        Map<String, String> map = new HashMap<>();
        for (String pair : StringUtils.split(text)) {
            String value = StringUtils.substringAfter(pair, "=");
            for (String key : StringUtils.split(StringUtils.substringBefore(pair, "="), ',')) {
                map.put(key, value);
            }
        }
        return map;
    }

    private List<EltDef> eltDefs(String text, int firstIndex) {
        List<EltDef> defs = new ArrayList<>();
        String[] tokens = text.isEmpty() ? new String[0] : text.split("\\|", -1);
        for (int i = 0; i < tokens.length; i++) {
            String token = tokens[i];
            boolean isRequired = token.endsWith("!");
            token = StringUtils.removeEnd(token, "!");
            String type = StringUtils.substringAfter(token, ":");
            String name = StringUtils.substringBefore(token, ":");
            List<EltDef> components = type.startsWith("C") ? composites.get(type) : null;
            if (type.startsWith("C") && components == null) {
                throw new IllegalStateException("Unknown composite " + type + " in " + RESOURCE);
            }
            defs.add(new EltDef(StringUtils.trimToNull(name), type, isRequired, components, i + firstIndex));
        }
        return defs;
    }

    private static LoopDef loopDef(String line) {
        String[] tokens = StringUtils.split(line);
        String leader = tokens[2];
        Set<String> codes = leader.contains("*")
                ? Set.of(StringUtils.split(StringUtils.substringAfter(leader, "*"), ','))
                : Set.of();
        Map<String, String> segNames = new HashMap<>();
        for (int i = 4; i < tokens.length; i++) {
            // "REF*6R,0K=name" -> REF*6R, REF*0K; "REF=name" -> REF
            String key = StringUtils.substringBefore(tokens[i], "=");
            String value = StringUtils.substringAfter(tokens[i], "=");
            String tag = StringUtils.substringBefore(key, "*");
            if (key.contains("*")) {
                for (String code : StringUtils.split(StringUtils.substringAfter(key, "*"), ',')) {
                    segNames.put(tag + "*" + code, value);
                }
            } else {
                segNames.put(tag, value);
            }
        }
        String leaderTag = StringUtils.substringBefore(leader, "*");
        String parentId = StringUtils.substringBefore(tokens[1], "/");
        return new LoopDef("-".equals(tokens[0]) ? null : tokens[0], "-".equals(parentId) ? null : parentId,
                StringUtils.trimToNull(StringUtils.substringAfter(tokens[1], "/")), leaderTag, codes, tokens[3],
                segNames, "NM1".equals(leaderTag) || "N1".equals(leaderTag));
    }

    SegDef segDef(String tag) {
        return segDefs.get(tag);
    }

    /**
     * Loop table of a transaction key (837P, 837I, 837D, 835, 834, ...); empty when there is none.
     */
    List<LoopDef> loops(String tranKey) {
        return loopTables.getOrDefault(tranKey, List.of());
    }

    /**
     * Name of element pos of the segment, given the code of its first element and its loop; null
     * when the dictionary has no such name.
     */
    String qualifiedName(String tag, int pos, String loop, String code) {
        Map<String, Map<String, String>> byLoop = qualifiedNames.get(tag + "." + pos);
        if (byLoop == null || code == null) {
            return null;
        }
        Map<String, String> names = loop == null ? null : byLoop.get(loop);
        String name = names == null ? null : names.get(code);
        if (name == null) {
            names = byLoop.get("*");
            name = names == null ? null : names.get(code);
        }
        return name;
    }

    /**
     * Suffix of the segment names in NM1/N1 loops, e.g. "address" for N3.
     */
    String nameLoopSuffix(String tag) {
        return nameLoopSuffixes.get(tag);
    }

    /**
     * @param name    generic segment name
     * @param elts    elements in X12 order, index 1 first
     */
    record SegDef(String name, List<EltDef> elts) {
        EltDef elt(int pos) {
            return pos >= 1 && pos <= elts.size() ? elts.get(pos - 1) : null;
        }
    }

    /**
     * @param name       element name; null: no name, <TAG><NN> is used
     * @param type       "" (string), R, N0..N9 or the composite id
     * @param components composite components, null for simple elements
     * @param index      1-based position in the segment, 0-based in a composite
     */
    record EltDef(String name, String type, boolean isRequired, List<EltDef> components, int index) {
        boolean isComposite() {
            return components != null;
        }
    }

    /**
     * @param id        loop id; null: the transaction level (the segment leaves every loop)
     * @param parentId  parent loop id; null: the transaction (ST)
     * @param anchorTag the loop hangs under the parent loop's last segment with this tag, if any
     * @param codes     leader qualifier values; empty: any
     * @param name      loop name: name of the leader, or prefix of the segment names of NM1/N1 loops
     * @param segNames  segment names by "TAG" or "TAG*code"
     */
    record LoopDef(String id, String parentId, String anchorTag, String leaderTag, Set<String> codes, String name,
                   Map<String, String> segNames, boolean isNameLoop) {
    }
}
