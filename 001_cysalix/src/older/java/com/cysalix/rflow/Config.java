/*
 * Converts the shared most-recently-used list in Prefs to and from a flat map keyed mru0, mru1 and
 * so on.
 */
package com.cysalix.rflow;

import com.cysalix.rflow.util.SizeLimitVector;

import java.util.HashMap;
import java.util.Map;

public class Config{
	public SizeLimitVector<String> mru_list = new SizeLimitVector<String>(5);
	private static final String MRU = "mru";

	public Map<String,String> getConfigEntrys(){
		Map<String,String> entrys = new HashMap<String,String>();
		for(int i=0;i<Prefs.MRU_LIST.size();i++){
			entrys.put(MRU+i,Prefs.MRU_LIST.get(i));
		}
		return entrys;
	}
	
	public void setConfigEntrys( Map<String,String> entrys ){
		Prefs.MRU_LIST.clear();
		String s=null;
		// Reading stops at the first missing index, so the keys mru0, mru1 and mru3 load only two
		// entries.
		for( int i =0; (s = entrys.get( MRU + (i++) ))!=null;){
			Prefs.MRU_LIST.add(s);
		}
	}
}
