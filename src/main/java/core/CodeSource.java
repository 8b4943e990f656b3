package core;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class CodeSource {
}
