package cz.dorvezo.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A named piece of log text (one tab of the log viewer).
 */
public class LogData {
    private final String title;
    private final String data;
    private List<String> dataList;

    public LogData(String title, String data) {
        this.title = title;
        this.data = data;
    }

    public String getTitle() {
        return title;
    }

    public String getData() {
        return data;
    }

    /**
     * @return the lines of the log
     */
    public List<String> getDataList() {
        if (dataList == null) dataList = Arrays.asList(data.split("\r?\n"));
        return dataList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LogData)) return false;
        LogData other = (LogData) o;
        return Objects.equals(title, other.title) && Objects.equals(data, other.data);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, data);
    }
}
