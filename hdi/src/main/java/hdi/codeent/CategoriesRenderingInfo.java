package hdi.codeent;

/**
 * What is shown for a code's categories: a heading, the level names and the level values, each
 * path joined with " > ".
 */
public record CategoriesRenderingInfo(String header, String catLevelNamesPath, String catLevelValuesPath) {
}
