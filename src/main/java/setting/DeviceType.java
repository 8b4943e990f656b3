package setting;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public enum DeviceType {
}
