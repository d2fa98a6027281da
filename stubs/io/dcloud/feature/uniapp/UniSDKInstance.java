/*
 * Stand-in for the uni-app engine: one page. It creates each registered module once, attached to
 * this page, and calls the module's @UniJSMethod methods by name as page JavaScript does.
 */
package io.dcloud.feature.uniapp;

import android.content.Context;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class UniSDKInstance {
  private final Context context;
  private final Map<String, UniModule> modules = new HashMap<>();

  public UniSDKInstance(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }

  /** Calls module.method(args) and returns its result, or null for a void method. */
  public Object callModule(String moduleName, String methodName, String... args) throws Exception {
    UniModule module = modules.get(moduleName);
    if (module == null) {
      Class<? extends UniModule> moduleClass = UniSDKEngine.moduleClass(moduleName);
      if (moduleClass == null) throw new IllegalArgumentException("no module " + moduleName);
      module = moduleClass.getDeclaredConstructor().newInstance();
      module.mUniSDKInstance = this;
      modules.put(moduleName, module);
    }
    for (Method method : module.getClass().getMethods()) {
      if (method.getName().equals(methodName)
          && method.isAnnotationPresent(UniJSMethod.class)
          && method.getParameterCount() == args.length) {
        return method.invoke(module, (Object[]) args);
      }
    }
    throw new NoSuchMethodException(moduleName + "." + methodName);
  }
}
