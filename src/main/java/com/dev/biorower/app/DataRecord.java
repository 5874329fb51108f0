/*
 * Splits a byte array into typed records and returns those parsed so far when it meets a zero
 * length, a zero type, or a record that would run past the array's end.
 */
package com.dev.biorower.app;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DataRecord{
	public int type;
	public byte[] payload;
	
	public DataRecord(int type,byte[] payload){
		this.type=type;
		this.payload=payload;
	}
	
	// Records are [length][type][payload], where length counts the type byte and the payload
	public static List<DataRecord> parse(byte[] data){
		final List<DataRecord> records=new ArrayList<DataRecord>();
		for(int i=0;i<data.length;){
			int length=data[i++]&0xFF;
            if(length==0)
                break;
			if(i>=data.length)
				break;
			int type=data[i];
			if(type==0)
				break;
			// E.g. bytes 3,9,A,B: length 3, type 9 at index 1, end 1+3=4, payload A,B; a type byte
			// of 0x80 or above reads as negative.
			int end=i+length;
			if(end>data.length)
				break;
			records.add(new DataRecord(type,Arrays.copyOfRange(data,i+1,end)));
			i=end;
		}
		return records;
	}
}
