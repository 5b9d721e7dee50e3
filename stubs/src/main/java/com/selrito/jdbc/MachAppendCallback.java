// Stand-in for the Selrito JDBC driver: the callback that hears of rows the server refuses.
package com.selrito.jdbc;

public interface MachAppendCallback {
    void onAppendError(long nCode, String sMsg, String sData);
}
