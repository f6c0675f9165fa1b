/**
 * Maps int keys to growing lists of short values in a chained hash table of IntShortEntry nodes
 * linked through next. put either appends to an existing key's values array, tracked by count, or
 * adds a new node; size counts distinct keys. get returns that node, and callers read
 * values[0..count-1]. Indexing uses a mask when the table length is a power of two and a remainder
 * otherwise, and resize keeps that choice. clear empties the buckets without shrinking the table.
 */
public class IntShortMultiMap {

    private final int loadFactor;
    private IntShortEntry[] table;
    private int size;
    private final boolean powerOfTwo;

    public IntShortMultiMap(int capacity) {        
        this(capacity, 75);
    }

    public IntShortMultiMap(int capacity, int loadFactor) {          
        // Table length is capacity*100/loadFactor. For example, 12 at 75 gives 16, a power of two,
        // while 10 gives 13 and uses modulo indexing; sz serves only the power-of-two test.
        int tableSz = ( capacity * 100 )/ loadFactor;         
        int sz = 1;         
        while( tableSz > sz )              
            sz <<= 1;         
        powerOfTwo = (sz == tableSz);                 
        table = new IntShortEntry[ tableSz ];         
        this.loadFactor = loadFactor;        
    }

    public boolean put(int i, short s) {
        // The load check runs before inserting and compares distinct keys per 100 slots, e.g. 13
        // keys in 16 slots gives 81 > 75, so the table grows first.
        if ( size * 100 / table.length  > loadFactor) 
            resize();

        int index = 0;
        // Clearing the sign bit keeps the index non-negative for negative keys.
        if ( powerOfTwo ) 
            index = (i & 0x7FFFFFFF) & (table.length - 1);
        else 
            index = (i & 0x7FFFFFFF) % table.length;

        IntShortEntry p = table[index];
        if (p==null) {
            p = new IntShortEntry(i,new short[3]);
            p.values[0] = s;
            p.count++;
            table[index] = p;
            size++;
            return true;
        }

        IntShortEntry head = p;
        IntShortEntry prev = p;            
        do {
            // A duplicate key appends its value. count is raised first and the array doubles as
            // soon as it becomes full, e.g. length 3 grows to 6 when the third value arrives, so a
            // free slot always remains.
            if(p.key == i) {                    
                p.count = p.count + 1;
                if(p.count == p.values.length){
                    short[] values = new short[2*(p.values.length)];
                    System.arraycopy(p.values, 0, values,0, p.values.length);
                    p.values = values;
                }
                p.values[p.count - 1] = s;                
                return true;                    
            }
            prev = p;
            p = p.next;
        } while (p != null);            
        // Reaching the end of the chain means a new key, appended at the tail after prev.
        p = new IntShortEntry(i,new short[3]);
        p.values[0] = s;
        p.count++;
        size++;
        prev.next = p;
        return true;            
    }

    /**
     * Returns the stored node itself, so changes made through it alter the map; returns null when
     * the key is absent.
     */
    public IntShortEntry get(int key) {
        int index = 0;
        if ( powerOfTwo ) 
            index = (key & 0x7FFFFFFF) & (table.length - 1);
        else 
            index = (key & 0x7FFFFFFF) % table.length;

        IntShortEntry p = table[index];        
        if (p==null) 
            return null;        

        do {
            if(p.key == key)        
                return p;                    
            p = p.next;
        } while (p != null);            
        return null;
    }

    public void clear() {
        for (int i = 0; i < table.length; i++) { 
            table[i] = null;
        } 
        size = 0;           
    }
   
    /**
     * Non-power-of-two tables grow to 2n-1 (e.g. 13 to 25) and power-of-two tables to 2n, so the
     * indexing mode chosen at construction stays valid.
     */
    private void resize() {
        int resizeTo;
        if ( powerOfTwo ) 
            resizeTo = table.length << 1;
        else 
            resizeTo = (table.length << 1) -1;

        IntShortEntry[] newTable = new IntShortEntry[resizeTo];
        for (int j = 0; j < table.length; j++) {
            IntShortEntry e = table[j];
            while (e != null) {                
                int index = 0;
                if ( powerOfTwo ) 
                    index  =  (e.key & 0x7FFFFFFF) & (resizeTo - 1);
                else 
                    index  = (e.key & 0x7FFFFFFF) % resizeTo;

                // Each node is appended at the tail of its new bucket, so nodes landing in the
                // same bucket keep their old relative order.
                IntShortEntry p = newTable[index];
                if (p!=null) {

                    while (p.next!=null) {
                        p = p.next;
                    }

                    p.next = e;
                }else
                    newTable[index] = e;

                // Advancing e before cutting next keeps the rest of the old chain reachable while
                // the moved node becomes the new tail.
                IntShortEntry next = e;
                e = e.next;
                next.next = null;                  
            }                    
        }  

        table = newTable;             
    }
}
