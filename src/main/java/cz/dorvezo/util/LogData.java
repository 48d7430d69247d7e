/*
 * Holds a title and a block of log text, with the text split into lines on first request and then
 * cached. Equality and hashing use only the title and text.
 */
package cz.dorvezo.util;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * A named piece of log text (one tab of the log viewer).
 */
public class LogData {
    private final String mTitle;
    private final String mData;
    private List<String> mDataList;

    public LogData(String title, String data) {
        mTitle = title;
        mData = data;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getData() {
        return mData;
    }

    public List<String> getDataList() {
        // Accepts both "\n" and "\r\n" line ends. For example, "a\r\nb\n" gives [a, b] because
        // split drops trailing empty strings. The result is a fixed-size list.
        if (mDataList == null) mDataList = Arrays.asList(mData.split("\r?\n"));
        return mDataList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LogData)) return false;
        LogData other = (LogData) o;
        return Objects.equals(mTitle, other.mTitle) && Objects.equals(mData, other.mData);
    }

    @Override
    public int hashCode() {
        return Objects.hash(mTitle, mData);
    }
}
