package jp.or.elneren.iis;

import java.io.Serializable;
import java.util.Iterator;

final class ArrayIterator implements Serializable,Iterator {
    public ArrayIterator(Object[] array){ this.array=array; loc=0; }
    public boolean hasNext(){
        if(loc<array.length){
	    return true;
	} else {
	    return false;
	}
    }
    public synchronized Object next(){
	Object obj=array[loc];
	loc++;
	return obj;
    }
    public void remove() throws UnsupportedOperationException {
	throw new UnsupportedOperationException("in ArrayIterator");
    }
    private int loc; private Object[] array;
}
