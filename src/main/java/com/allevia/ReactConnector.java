/*
 * Registers the app's native modules with React Native. createNativeModules builds a new instance
 * of each module, all bound to the same ReactApplicationContext, and returns them as one list. The
 * package adds no JavaScript modules and no view managers, so the other two methods return empty
 * lists.
 */
package com.allevia;

import com.allevia.Crls.CrlViewModel;
import com.allevia.Pkcs11Caller.Pkcs11Manager;
import com.allevia.Pkcs11Caller.TokenManagerListener;
import com.allevia.log.AppLogModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ReactConnector implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        List<NativeModule> modules = new ArrayList<>();

        // Every constructor receives the context that React Native passes in, and each call to
        // this method creates new module objects.
        modules.add(new Main(reactContext));
        modules.add(new Cert(reactContext));
        modules.add(new CertRequest(reactContext));
        modules.add(new Sign(reactContext));
        modules.add(new Encryption(reactContext));
        modules.add(new DocumentLoader(reactContext));
        modules.add(new License(reactContext));
        modules.add(new DocumentShare(reactContext));
        modules.add(new Archive(reactContext));
        modules.add(new Services(reactContext));
        modules.add(new MtlsService(reactContext));
        modules.add(new CrlViewModel(reactContext));
        modules.add(new AlleviaDocsService(reactContext));
        modules.add(new ExitManager(reactContext));
        modules.add(new TokenManagerListener(reactContext));
        modules.add(new Pkcs11Manager(reactContext));
        modules.add(new XmlValidatorModule(reactContext));
        modules.add(new ThemeModule(reactContext));
        modules.add(new AppLogModule(reactContext));

        return modules;
    }


    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }


    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Returns a new empty list because this package registers no UI components.
        return new ArrayList<>();
    }

}
