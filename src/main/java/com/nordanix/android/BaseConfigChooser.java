/*
 * Picks an EGL configuration for a ModifiedGLSurfaceView in two passes. The constructor rewrites
 * the attribute list once for the view's GL version. chooseConfig then asks EGL first for the
 * match count and then for the configs themselves, and hands them to a subclass's
 * chooseMatchingConfig. Every failure, including zero matches or a null pick, is raised as
 * IllegalArgumentException.
 */
package com.nordanix.android;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

abstract class BaseConfigChooser implements EGLConfigChooser
{
   protected int[]                  configSpec;
   final         ModifiedGLSurfaceView view;

   public BaseConfigChooser(ModifiedGLSurfaceView _view, int[] _configSpec)
   {
      // view must be assigned before adjustConfigSpec runs, because that method reads
      // view.glVersion.
      view       = _view;
      configSpec = adjustConfigSpec(_configSpec);
   }

   @Override
   public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)
   {
      int[] num_config = new int[1];

      if (!egl.eglChooseConfig(display, configSpec, null, 0, num_config))
         throw new IllegalArgumentException("eglChooseConfig failed");

      int numConfigs = num_config[0];

      if (numConfigs <= 0)
         throw new IllegalArgumentException("No configs match configSpec");

      EGLConfig[] configs = new EGLConfig[numConfigs];

      if (!egl.eglChooseConfig(display, configSpec, configs, numConfigs, num_config))
         throw new IllegalArgumentException("eglChooseConfig#2 failed");

      EGLConfig config = chooseMatchingConfig(egl, display, configs);

      if (config == null)
         throw new IllegalArgumentException("No config chosen");

      return config;
   }

   /**
    * Adjust a configSpec to account for the requested GL version.
    * @param configSpec
    * @return a configSpec that is suitable for the requested GL version
    */
   private int[] adjustConfigSpec(int[] configSpec)
   {
      final int[] modifiedSpec;
      
      // For version 2 the last entry, taken to be the EGL_NONE terminator, is overwritten: a
      // five-entry spec {R,8,G,8,NONE} becomes seven entries {R,8,G,8,RENDERABLE_TYPE,0x4,NONE}.
      // An empty spec would throw here.
      if(view.glVersion != 2)
         modifiedSpec = configSpec;   // Leave it alone
      else
      {
         final int len = configSpec.length;
         modifiedSpec = new int[len + 2];
         System.arraycopy(configSpec, 0, modifiedSpec, 0, len - 1);
         modifiedSpec[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
         /* EGL_OPENGL_ES2_BIT */
         modifiedSpec[len]     = 0x4;
         modifiedSpec[len + 1] = EGL10.EGL_NONE;
      }

      return modifiedSpec;
   }
   
   abstract EGLConfig chooseMatchingConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
}
