package rentarel.ssi.core.util;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;

/**
 * This is an immutable class describing sequences.  The user
 * may specify a sequence in either n or n-n format.<br><br>
 * It is important to note that Sequences are expected to
 * be inclusive (i.e. 2-5 is 4 images, not 3).  
 * <br><br>
 * These classes are most useful when used in conjunction
 * with the static methods in the SequenceString class.
 * @see SequenceString
 */
public final class Sequence implements Comparable
{
    private final int start;
    private final int end;

    /**
     * Parses a sequence given in either n or n-n format.
     * @param s the sequence text
     * @throws IllegalArgumentException if the text or the range is invalid.
     */
    public Sequence(String s) throws IllegalArgumentException
    {
    	// Checked up front so the matcher calls below always find a number. Surrounding whitespace
    	// and negative numbers pass, e.g. " -3 - 5 ".
    	if (!s.matches("\\s*-?[0-9]+\\s*(-\\s*-?[0-9]+\\s*)?"))
    		throw new IllegalArgumentException(s + " is not a valid sequence");
    	
    	// The first match of SequenceString.INT_PATTERN becomes the start.
    	Matcher matcher = SequenceString.INT_PATTERN.matcher(s);
    	matcher.find();
    	start = Integer.parseInt(s.substring(matcher.start(), matcher.end()));
    	
    	int temp = start;
    	//Do we have two tokens, the start and end values?
    	if (matcher.end() < s.length()) {
    		boolean foundEnd = false;
    		//Find the dash
			int index = s.indexOf('-', matcher.end());
			foundEnd = matcher.find(index + 1);
			
			if (foundEnd) {
	    		temp = Integer.parseInt(s.substring(matcher.start(), matcher.end()));
	    	}
    	}
    	
    	end = temp;
    	
    	// A single number gives end equal to start, so only a reversed range such as "5-2" fails
    	// here.
    	if (end < start) {
    		throw new IllegalArgumentException(s + " is not a valid sequence:  the first number must be less than or equal to the second number");
    	}
    		
    }
    
    /**
     * Creates a sequence running from start to end.
     * @param start first image in the sequence (inclusive)
     * @param end last image in the sequence (inclusive)
     * @throws IllegalArgumentException if the range is invalid.
     */
    public Sequence(int start, int end)
    {
    	if (end < start) {
    		throw new IllegalArgumentException("Invalid sequence (" + start + ", " + end + 
    		"):  the first number must be less than or equal to the second number");
    	}
    	
        this.start = start;
        this.end = end;
    }
    
    /**
     * Merges overlapping or contiguous sequences of the passed in array.
     * @param sequences the sequences to merge.  
     * This method is non-destructive and the input array is not changed.
     * @return sorted, non-overlapping sequence objects covering the same numbers,
     * never null
     * @throws IllegalArgumentException if sequences is null
     */
    public static Sequence[] union(Sequence[] sequences) throws IllegalArgumentException
    {
        if (sequences == null)
            throw new IllegalArgumentException("sequences must be non-null");

        // Zero or one element comes back as a copy, never the caller's array.
        if (sequences.length == 0 || sequences.length == 1)
            return sequences.clone();
        
        //Sort all the sequences 
        sequences = sequences.clone();
        // Sorts by start and then end, as compareTo defines. The merge below relies on this order.
        Arrays.sort(sequences);
        
        LinkedList /*Sequence*/ list = new LinkedList();
        Sequence temp = sequences[0];
        // Merges when the next sequence overlaps or directly follows, so 1-3 and 4-6 become 1-6
        // while 1-3 and 5-6 stay apart.
        for (int i=1; i<sequences.length; i++) {
            //Check for overlap (or contiguity)
            if (temp.end >= sequences[i].start-1) {
                //Merge: use the earlier start and the later end
                temp = new Sequence(temp.start, Math.max(temp.end, sequences[i].end));
            } else {
                //No merge, add the current sequence and start building 
                list.add(temp);
                //Start a new sequence
                temp = sequences[i];
            }
        }
        
        // The sequence still being built is never added inside the loop.
        list.add(temp);

        return (Sequence[]) list.toArray(new Sequence[list.size()]);
    }
    
    /**
     * Given two sets of sequences, returns the subrange of sequences where the two
     * sequence objects overlap.  This method is non-destructive
     * and the input arrays are not changed.
     * @param sequences1 non-null sequences 
     * @param sequences2 non-null sequences
     * @return a array of sequences which contain the places where the two sequences
     * of numbers overlap
     * @throws IllegalArgumentException if either parameter is null
     */
    public static Sequence[] intersection(Sequence[] sequences1, Sequence[] sequences2)
    	throws IllegalArgumentException
    {
    	if (sequences1 == null || sequences2 == null) 
    		throw new IllegalArgumentException("sequences must be non-null");

    	if (sequences1.length == 0 || sequences2.length == 0) 
    		return new Sequence[0];

    	// Expects each array sorted and non-overlapping, as union returns. For example, {1-5,
    	// 8-10} and {3-9} give 3-5 and 8-9.
    	int i = 0, j = 0;    	
    	LinkedList /*Sequence*/ retval = new LinkedList();
    	
    	//Walk the two lists looking for overlap.  Advance whichever
    	//pointer is farther back in the list.  The underlying assumption is 
    	//that there isn't a sequence in the list that completely contains another
    	//sequence in the list.
    	while (i < sequences1.length && j < sequences2.length) {
    		Sequence seq1 = sequences1[i];
    		Sequence seq2 = sequences2[j];
    		
    		// Advancing the side that ends first keeps the other side, which may still overlap
    		// that side's next element.
    		if (seq1.overlaps(seq2)) {
    			retval.add(new Sequence(java.lang.Math.max(seq1.start, seq2.start), 
    					java.lang.Math.min(seq1.end, seq2.end)));
    		}
    		
    		//If sequence 1 is farther along, advance the pointer on the other list
    		if (seq1.end > seq2.end) 
    			j++;
    		else
    			i++;
    	}
    	
    	return (Sequence[]) retval.toArray(new Sequence[retval.size()]);
    }

    /** 
     * Returns a string in either n or n-n format.
     */
    public String toString()
    {
        String s = Integer.toString(start);
        // A one-number sequence prints as "n", which the String constructor parses back to the
        // same range.
        if (this.end > this.start)
            s = s + "-" + Integer.toString(this.end);

        return s;
    }

    /**
     * @return <CODE>true</CODE> iff the obj is a Sequence representing the
     * same range.
     */
    public boolean equals(final Object obj)
    {
        if (obj == this)
            return true;

        if (!(obj instanceof Sequence))
            return false;
        
        final Sequence s = (Sequence)obj;
        return start == s.start && end == s.end;
    }
    
    /** 
     * @see Object#hashCode()
     */
    public int hashCode()
    {
    	// Start and end carry the same weight, so 2-5 and 3-4 both hash to 276. Equal ranges still
    	// hash equally.
    	int result = 17;
    	result = result + 37 * start;
    	result = result + 37 * end;
    	return result;
    }

    public int compareTo(Object o)
    {
    	// Orders by start, then by end. A non-Sequence argument throws ClassCastException.
    	Sequence that = (Sequence) o;
    	if (this.start == that.start)
    		return this.end - that.end;
    	else
    		return this.start - that.start;
    }
    
    /**
     * @return the first image in this sequence
     */
    public int start()
    {
        return start;
    }

    /**
     * @return the last image in this sequence
     */
    public int end()
    {
        return end;
    }

    /**
     * Tests to see if the passed in image index is
     * in this sequence.
     */
    public final boolean contains(int i)
    {
        return i >= start && i <= end;
    }

    /**
     * Returns the index into this sequence (0-based) if the i would
     * be contained in this sequence.  For example, if i is 15 and
     * the sequence is 8-50 then the return value 7.
     * @return the image index or -1 if the image index is not found
     * in this sequence
     */
    public final int indexOf(int i)
    {
        if (!contains(i))
            return -1;

        return i - start;
    }

    /**
     * Returns the total count of images represented by this Sequence.
     * @return the total number of images represented by this sequence
     */
    public final int count()
    {
        return end - start + 1;
    }

    /**
     * Tests if the passed in Sequence overlaps this one in any way.
     * <br><br>
     *    this: -----------
     *           -----
     * other:    -----
     *           --------  
     * other:       ------------
     *                --  
     */
    public boolean overlaps(Sequence s)
    {
        // The four tests cover partial overlap and either sequence containing the other. Sharing a
        // single number counts, e.g. 1-3 and 3-5.
        return this.contains(s.start) || this.contains(s.end) || 
               s.contains(start)      || s.contains(end);
    }

}
