/* Stand-in for the host platform's query result set: the rows of one query, read once. */
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    boolean hasNext();

    Row next();

    @Override
    void close();
}
