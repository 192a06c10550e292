/*
 * Walks an object array in index order for iServer's option parsing. Calling next past the end
 * throws ArrayIndexOutOfBoundsException, and remove always throws.
 */
package jp.or.elneren.iis;

import java.io.Serializable;
import java.util.Iterator;

final class ArrayIterator implements Serializable,Iterator {
    public ArrayIterator(Object[] array){ this.array=array; loc=0; }
    public boolean hasNext(){ return loc<array.length; }
    public synchronized Object next(){ return array[loc++]; }
    public void remove() throws UnsupportedOperationException {
	throw new UnsupportedOperationException("in ArrayIterator");
    }
    private int loc; private Object[] array;
}
