/*
 * Builds and activates the OpenGL ES 2.0 shader program that samples three textures named
 * SamplerY, SamplerU and SamplerV. loadupProgram must run first: it reads vertex and fragment
 * shader sources from the classpath, compiles and links them, and only on success sets loaded,
 * which gates setupForUse and cleanupProgram. setupForUse then makes the program current and
 * points each sampler at its texture unit. All GLES20 calls act on the context current on the
 * calling thread.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.khronos.egl.EGLContext;

public class KGLSetup {
	private static final String TAG = "KGLSetup";
	private static boolean DEBUG = false;
	private int _program = 0;
	private Context _context = null;
	private int _vshader = 0;
	private int _fshader = 0;
	/**
	 * Uniform locations of SamplerY, SamplerU and SamplerV, in that order, filled in after a
	 * successful link.
	 */
	private int[] uniforms = new int[3];
	
	public Boolean loaded = false;
	public EGLContext glcontext = null;
	
	public KGLSetup (Context context)
	{
		_context = context;
	}
    /**
     * Returns the compiled shader handle, or 0 when creation or compilation fails; a failed shader
     * is deleted first, so no handle reaches the caller.
     */
    private int loadShader(int shaderType, String source) 
    {
        int shader = GLES20.glCreateShader(shaderType);
        if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] compiled = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
            if (compiled[0] == 0) {
                if (DEBUG) Log.e(TAG, "Could not compile shader " + shaderType + ":");
                if (DEBUG) Log.e(TAG, GLES20.glGetShaderInfoLog(shader));
                GLES20.glDeleteShader(shader);
                shader = 0;
            }
        }
        return shader;
    }

	public int loadupProgram() 
	{
    	// Stays -1 unless linking succeeds, so a missing resource, a compile error or a link error
    	// all give -1.
    	int result = -1;
    	StringBuffer vs = new StringBuffer();
    	StringBuffer fs = new StringBuffer();
    	try {
    		ClassLoader loader = this.getClass().getClassLoader();
    		InputStream in = loader.getResourceAsStream("res/raw/vshader.vsh");
		
    		BufferedReader dis = new BufferedReader(new InputStreamReader(in));
			
    		String s = dis.readLine();
			
    		while(s != null)
    		{
    			vs.append(s+"\n");
    			s = dis.readLine();
    		}
			
    		// Drops the newline added after the last line, so lines a and b become a, newline, b
    		// with no trailing newline.
    		vs.deleteCharAt(vs.length()-1);

    		in = loader.getResourceAsStream("res/raw/fshader.fsh");
    		dis = new BufferedReader(new InputStreamReader(in));
			
    		s = dis.readLine();
			
    		while(s != null)
    		{
    			fs.append(s+"\n");
    			s = dis.readLine();
    		}
			
    		fs.deleteCharAt(fs.length()-1);
    	} catch (Exception ex) {
    		if (DEBUG) Log.d(TAG,"Could not read shader: "+ex.getLocalizedMessage());
    	}
    	_vshader = loadShader(GLES20.GL_VERTEX_SHADER, vs.toString());
    	if (_vshader != 0) {
    		_fshader = loadShader(GLES20.GL_FRAGMENT_SHADER, fs.toString());
    		if (_fshader != 0) {
    			_program = GLES20.glCreateProgram();
    			if (_program != 0) {
    				GLES20.glAttachShader(_program, _vshader);
    				checkGlError("glAttachShader VS "+this.toString());
    				GLES20.glAttachShader(_program, _fshader);
    				// Attribute bindings only take effect at link time, so they must come before
    				// glLinkProgram; position gets index 0 and texCoord index 1.
    				GLES20.glBindAttribLocation(_program, 0, "position");
    				GLES20.glBindAttribLocation(_program, 1, "texCoord");
    				checkGlError("glAttachShader PS");
    				GLES20.glLinkProgram(_program);
    				int[] linkStatus = new int[1];
    				GLES20.glGetProgramiv(_program, GLES20.GL_LINK_STATUS, linkStatus, 0);
    				if (linkStatus[0] != GLES20.GL_TRUE) {
    					if (DEBUG) Log.e(TAG, "Could not link _program: ");
    					if (DEBUG) Log.e(TAG, GLES20.glGetProgramInfoLog(_program));
    					GLES20.glDeleteProgram(_program);
    					_program = 0;
    				} else {
					// look up for the variable in our shader
    					uniforms[0]= GLES20.glGetUniformLocation(_program, "SamplerY");
    					uniforms[1]= GLES20.glGetUniformLocation(_program, "SamplerU");
    					uniforms[2]= GLES20.glGetUniformLocation(_program, "SamplerV");
    					if (DEBUG) Log.i(TAG,String.valueOf(uniforms[0]));
    					if (DEBUG) Log.i(TAG,String.valueOf(uniforms[1]));
    					if (DEBUG) Log.i(TAG,String.valueOf(uniforms[2]));
    					loaded = true;
    					result = 0;
    				}
    			} else {
    				if (DEBUG) Log.d("CreateProgram", "Could not create program");
    			}
    		}
    	}
    	return result;
	}
	
	public void cleanupProgram()
	{
		// Guards against deleting a program that never linked or was already deleted.
		if (loaded)
		{
			GLES20.glDeleteProgram(_program);
			loaded = false;
		}
	}

	public int getProgram()
	{
		return this._program;
	}
	
	public void setupForUse()
	{
		if (loaded)
		{
			GLES20.glUseProgram(_program);
			checkGlError("glUseProgram");
			
			GLES20.glUniform1i(uniforms[0], 0); // 0 stands for GLES20.TEXTURE0
			GLES20.glUniform1i(uniforms[1], 1); // 1 stands for GLES20.TEXTURE1
			GLES20.glUniform1i(uniforms[2], 2); // 2 stands for GLES20.TEXTURE2
			
			checkGlError("glUniform1i");
		} else {
			if (DEBUG) Log.i(TAG,"Shaders are not loaded!");
		}
	}
    private void checkGlError(String op) {
        int error;
        // glGetError reports one error flag per call, so the loop drains them all, leaving none to
        // be blamed on a later operation.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            if (DEBUG) Log.e(TAG, op + ": glError " + error);
        }
    }
}
