package com.cysalix.rflow.core.common.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

public class StringUtility{

	/**join by seperator with surrounding each element with quote (none effect to seperator)*/
	public static String join(Object[] objs, String sep, String qv){
		String[] val=new String[objs.length];
		// Each element is wrapped in qv, but a qv inside an element is not escaped; null elements
		// become "null".
		for(int i=0;i<val.length;i++) val[i]=qv+objs[i]+qv;
		return StringUtils.join(val, sep);
	}
	/**join by seperator with surrounding each element with quote (none effect to seperator)*/
	public static String join(Iterable<?> iterable, String sep, String qv){
		return join(iterable.iterator(), sep, qv);
	}
	/**join by seperator with surrounding each element with quote (none effect to seperator)*/
	public static String join(Iterator<?> iter, String sep, String qv){
		List<String> strs=new ArrayList<>();
		while(iter.hasNext()) strs.add(qv+iter.next()+qv);
		return StringUtils.join(strs, sep);
	}

	/**removes one leading and one trailing quote character if present*/
	public static String unquote(String str, char quote){
		// Each end is checked on its own, so a lone quote "\"" becomes "" and an unbalanced "\"a"
		// becomes "a".
		if(str.length()>0 && str.charAt(0)==quote) str=str.substring(1);
		if(str.length()>0 && str.charAt(str.length()-1)==quote) str=str.substring(0,str.length()-1);
		return str;
	}
	
	/**escapes each element with escapeChar and joins them by separator*/
	public static String arrayToStringValue(String[] array, String separator){
		StringBuilder res=new StringBuilder();
		for(int i=0;i<array.length;i++){
			res.append(escapeChar(array[i], separator));
			if(i!=array.length-1) res.append(separator);
		}
		return res.toString();
	}
	/**splits by separator and unescapes each element with unescapeChar*/
	public static String[] stringValueToArray(String value, String separator){
		// Splits at a separator at the start or after an even run of backslashes, so an escaped
		// separator stays inside its element; the separator is read as a regex.
		List<String> parts=new ArrayList<>();
		Matcher m=Pattern.compile("(?<!\\\\)(?:\\\\\\\\)*("+separator+")").matcher(value);
		int start=0;
		while(m.find()){
			parts.add(value.substring(start, m.start(1)));
			start=m.end(1);
		}
		parts.add(value.substring(start));
		if(parts.size()>1) while(!parts.isEmpty() && parts.get(parts.size()-1).isEmpty()) parts.remove(parts.size()-1);
		String[] values=parts.toArray(new String[parts.size()]);
		List<String> list=new ArrayList<>();
		for(String val:values) list.add(unescapeChar(val, separator));
		return list.toArray(new String[list.size()]);
	}
	
	public static String escapeChar(String val, String separator){
		// Both replaceAll calls use regex patterns and replacement strings, so a separator with
		// regex or replacement metacharacters changes the result.
		return val.replaceAll("\\\\","\\\\\\\\")
				.replaceAll(separator,"\\\\"+separator);
	}
	public static String unescapeChar(String val, String separator){
		return val.replaceAll("\\\\\\\\","\\\\")
				.replaceAll("\\\\"+separator,separator);
	}
	
}
