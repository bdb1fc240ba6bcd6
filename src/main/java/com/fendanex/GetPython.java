/*
 * Probes a Python interpreter, given as a command, by running a small script that prints its
 * prefix, version and architecture as one semicolon-separated line, and returns that line. It
 * returns an empty string when the interpreter writes to standard error or prints no version. On
 * Windows the script is passed inline with -c; elsewhere it goes into a temporary .py file that
 * deleteTmpFile removes afterward. For version 2.7 or later on other systems, a second script
 * appends the LIBPL and LIBDIR build paths, and the finally block destroys the last started
 * process.
 */
package com.fendanex;

import com.fendanex.sfi.SFIToolkit;
import com.fendanex.sfi.util.Platform;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class GetPython {
	
	 public GetPython() {}

	/**
	 * Parses the number after "ver:" up to the next semicolon and accepts 3.x or 2.y with y at
	 * least 7; for "ver:3.8.10;" the parts are 3, 8, 10 and the first test returns true. The input
	 * must hold "ver:" with major and minor parts, which getPython checks for "ver:" before
	 * calling.
	 */
	public static boolean isPythonLibAvaiable(String res) {
	        int pos1, pos2;
	        int major = 0;
	        int minor = 0;
	        pos1 = res.indexOf("ver:");
	    	pos2 = res.indexOf(";", pos1 + 4);
	        String[] sp = res.substring(pos1 + 4, pos2).split("\\.");
	    	major = Integer.parseInt(sp[0]);
	    	minor = Integer.parseInt(sp[1]); 
	            if (major >= 3) return true;
	            if (major >= 2 && minor >= 7) return true;
	            return false;
	   }
	   
	/**
	 * On Windows no temporary file is written and f is null, so the method returns before touching
	 * it; deletion failures are ignored.
	 */
	public static void deleteTmpFile(String f, boolean iswindows) {
		if (iswindows){
			return;}
			try {
		       File file = new File(f);
		       if(file.exists()) file.delete();
			}catch (Exception e) {
				return;
			}
	   }
	    
	public static String getPython(String python) {
		String res = "";
		String cmd = "";
		String file = null;
		BufferedWriter writer = null;
		Process p=null;
		boolean iswindows = false;

		try {
			if (Platform.isWindows()) {
				iswindows = true;
				cmd = python + " -c ";
		    	cmd = cmd + "\"";
		    	cmd = cmd + "import sys; import platform; ";
		    	cmd = cmd + "sys.stdout.write('pyh:' + sys.prefix); ";
		    	cmd = cmd + "sys.stdout.write(';'); ";
		    	cmd = cmd + "sys.stdout.write('ver:' + str(sys.version_info[0])); ";
		    	cmd = cmd + "sys.stdout.write('.'); ";
		    	cmd = cmd + "sys.stdout.write(str(sys.version_info[1])); ";
		    	cmd = cmd + "sys.stdout.write('.'); ";
		    	cmd = cmd + "sys.stdout.write(str(sys.version_info[2])); ";
		    	cmd = cmd + "sys.stdout.write(';'); ";
		    	cmd = cmd + "sys.stdout.write('arch:' + platform.architecture()[0]); ";
		    	cmd = cmd + "sys.stdout.write(';'); ";
		    	cmd = cmd + "\"";
		        p = Runtime.getRuntime().exec(cmd);
			} else {
				file = SFIToolkit.getTempFile();
		    	file = file + ".py";
		    	cmd = python + " " + file;
				writer = new BufferedWriter(new FileWriter(file));
				writer.write("import sys\n");
				writer.write("import platform\n\n");
				writer.write("sys.stdout.write('pyh:' + sys.prefix)\n");               
				writer.write("sys.stdout.write(';')\n");
				writer.write("sys.stdout.write('ver:' + str(sys.version_info[0]))\n");
				writer.write("sys.stdout.write('.')\n");
				writer.write("sys.stdout.write(str(sys.version_info[1]))\n");
				writer.write("sys.stdout.write('.')\n");
				writer.write("sys.stdout.write(str(sys.version_info[2]))\n");
				writer.write("sys.stdout.write(';')\n");
				writer.write("sys.stdout.write('arch:' + platform.architecture()[0])\n");
				writer.write("sys.stdout.write(';')\n");
				writer.close();
		        p = Runtime.getRuntime().exec(cmd);
			}
	        
	        BufferedReader stdInput = new BufferedReader(new 
	        		   InputStreamReader(p.getInputStream()));
	        
	        BufferedReader stdError = new BufferedReader(new 
	        		   InputStreamReader(p.getErrorStream()));
	        
	        // Any output on standard error, even a warning, rejects the interpreter with an empty
	        // result.
	        if(stdError.readLine() != null) {
	           deleteTmpFile(file, iswindows);
	           return "";
	        }
	       
	        // Only the first line is kept; the script writes no newline, so all output such as
	        // "pyh:/usr;ver:3.8.10;arch:64bit;" arrives as one line.
	        res = stdInput.readLine();
	      	        
            if (res == null || res.indexOf("ver:") < 0) {
	           deleteTmpFile(file, iswindows);
	           return "";
	        }
            // If the version check fails, the first line is still returned at the end rather than
            // an empty string.
            deleteTmpFile(file, iswindows);
            if (isPythonLibAvaiable(res)) {
       		 if (Platform.isWindows()) {
          		 return res;}
    		
    	    file = SFIToolkit.getTempFile();
        	file = file + ".py";
        	cmd = python + " " + file;
    		writer = new BufferedWriter(new FileWriter(file));
    		// The output "pl:...;dir:...;" is appended directly onto res; if this run writes to
    		// standard error, the first result is returned without the paths.
    		writer.write("import sys; import sysconfig; \n"); 
    		writer.write("sys.stdout.write('pl:' + sysconfig.get_config_vars('LIBPL')[0])\n");         
    		writer.write("sys.stdout.write(';')\n"); 
    		writer.write("sys.stdout.write('dir:' + sysconfig.get_config_vars('LIBDIR')[0])\n");         
    		writer.write("sys.stdout.write(';')\n"); 
    		writer.close();
    		p.destroy();
            p = Runtime.getRuntime().exec(cmd);
	        stdInput = new BufferedReader(new 
		        		   InputStreamReader(p.getInputStream()));
		    stdError = new BufferedReader(new 
		        		   InputStreamReader(p.getErrorStream()));
		        
		    if(stdError.readLine() != null) {
		           deleteTmpFile(file, iswindows);
		           return res;
		    }
		    res = res + stdInput.readLine();
		    }
	        
	        deleteTmpFile(file, iswindows);
	        return res;
		}catch (IOException e) {
			deleteTmpFile(file, iswindows);
			return res;
		}finally {
			// Closes the interpreter's pipes.
			if (p != null) p.destroy();
		}
	}
}
