package eye.util.charactoristic;

/** Marks a vodel whose content comes from a data source that is loaded with the page. */
public interface HasDataSource {
}
