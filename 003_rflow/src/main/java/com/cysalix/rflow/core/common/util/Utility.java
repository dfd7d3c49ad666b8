/*
 * Static helpers that find the program directory from this class's code source and resolve paths
 * and classpath entries against it. They also load classes and call methods by name, extend the
 * class and native library paths at runtime, test integer text and read a deque from its tail.
 */
package com.cysalix.rflow.core.common.util;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Deque;
import java.util.Iterator;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

public class Utility {

	/**
	 * Parent directory of the code source in forward slashes, e.g. a jar at C:\app\lib\x.jar gives
	 * C:/app/lib.
	 */
	public static final String PROGRAM_DIR=getJarLocation(Utility.class);

	private static boolean installed;
	
	static {
		try {
			// False only when the code source's last path element is bin, as with a class folder;
			// an unconvertible URI counts as installed.
			installed=!Paths.get(Utility.class.getProtectionDomain().getCodeSource().getLocation().toURI()).endsWith("bin");
		} catch (URISyntaxException e) {
			installed=true;
		}
	}
	
	public static boolean isInstalled(){
		return installed;
	}
	
	public static String getJarLocation(Class<?> klass) {
		File jar=null;
		try {
			jar=new File(klass.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		} catch (URISyntaxException e) {}
		// Falls back to the working directory when the location can't be resolved.
		if(jar==null) jar=new File("");
		return FilenameUtils.separatorsToUnix(jar.getAbsolutePath());
	}
	
	public static final File programDir(){
		return new File(PROGRAM_DIR);
	}
	
	public static String getPathStr(String relative){
		return PROGRAM_DIR+"/"+relative;
	}
	
	public static Path getPath(String relative){
		return Paths.get(getPathStr(relative));
	}
	
	@SuppressWarnings("unchecked")
	public static <T> T cast(Object obj){
		return (T)obj;
	}
	
	
	/**isNumberMethodだと小数点をパスするのでこちら*/
	public static boolean isInteger(String value){
		if(StringUtils.isEmpty(value)) return false;
		char c0=value.charAt(0);
		// Only the first character may be a sign; e.g. "-12" passes, while "1.5" and "" fail.
		if(c0=='+' || c0=='-' || Character.isDigit(c0)){
			for(int i=1;i<value.length();i++)
				if(!Character.isDigit(value.charAt(i))) return false;
			return true;
		}
		return false;
	}

	
	public static void addClassPath(URL url) throws IOException {
	    try {
	        // Adds the URL to the system class loader through its protected addURL, then appends
	        // it to java.class.path so getClassPaths lists it; any failure becomes an IOException.
	        Method method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
	        method.setAccessible(true);
	        method.invoke(ClassLoader.getSystemClassLoader(), url);
	        
	        String classpathValue = System.getProperty("java.class.path");
	        if(classpathValue==null) classpathValue="";
	        System.setProperty("java.class.path", classpathValue+File.pathSeparator+Paths.get(url.toURI()).toAbsolutePath().toString());
	    } catch (Throwable t) {
	        throw new IOException("Failed to load "+url,t);
	    }
	}

	public static String[] getClassPaths(){
		String classpathValue = System.getProperty("java.class.path");
		
		if(classpathValue==null) return new String[0];
		
		String[] classPaths=classpathValue.split(File.pathSeparator);
		Path program=Paths.get(PROGRAM_DIR);
		for(int i=0;i<classPaths.length;i++){
			// A leading ./ or .\ is stripped, then relative entries resolve against PROGRAM_DIR,
			// e.g. lib/a.jar becomes /opt/app/lib/a.jar.
			if(classPaths[i].startsWith(".\\") || classPaths[i].startsWith("./")) classPaths[i]=classPaths[i].substring(2);
			Path path=Paths.get(classPaths[i]);
			if(!path.isAbsolute()) classPaths[i]=program.resolve(path).toString();
		}
		return classPaths;
	}


	public static <V> V createInstance(String className){
		try {
			// Load or construction failures give null; the cast is unchecked, so a type mismatch
			// surfaces at the caller.
			return cast(Class.forName(className).newInstance());
		} catch (Exception e) {
			return null;
		}
	}
	
	public static void invokeStaticMethod(String className, String methodName) throws InvocationTargetException{
		try {
			// The method must be public and take no arguments; invoke(null) needs it to be static.
			Class.forName(className).getMethod(methodName).invoke(null);
		} catch (Exception e) {
			throw new InvocationTargetException(e,"Failed to invoke class:"+className+" method:"+methodName);
		}
	}


	public static void addJavaLibraryPath(String dir) throws IOException {
		String libPath=System.getProperty("java.library.path");
		if(libPath!=null) dir= dir+File.pathSeparator+libPath;
		System.setProperty("java.library.path", dir);
		
		try {
			Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
			fieldSysPath.setAccessible(true);
			// Clearing sys_paths makes ClassLoader rebuild it from java.library.path at the next
			// native library load.
			fieldSysPath.set(null, null);
		} catch (Throwable e) {
			throw new IOException("Failed to update java library path");
		}
	}

	public static String getJavaBitness(){
		String s = System.getProperty("sun.arch.data.model");
		if (s != null) {
			if(s.equals("32") || s.equals("64")) return s;
		}
		s = System.getProperty("os.arch");
		// E.g. os.arch x86 gives 32 and amd64 gives 64; anything else gives null.
		if (s.endsWith("86")) return "32";
		if (s.endsWith("64")) return "64";
		return null;
	}

	public static <E> E getFromLast(Deque<E> list, int n){
		Iterator<E> i=list.descendingIterator();
		E e=null;
		// n=1 gives the last element; n above the size leaves the first element, and n<=0 gives
		// null.
		for(int c=0;c<n;c++){
			if(i.hasNext()) e=i.next();
		}
		return e;
	}

}
