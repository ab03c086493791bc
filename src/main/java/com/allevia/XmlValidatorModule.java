/*
 * Bridges XmlXsdValidator to JavaScript as "XmlValidator", building the validator once over the
 * app's assets. validateXmlAgainstAllSchemas resolves a map with matchingSchemas, validationErrors
 * and isValid, and rejects with code VALIDATION_ERROR and the exception message on any failure.
 */
package com.allevia;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class XmlValidatorModule extends ReactContextBaseJavaModule {
    /**
     * Built once from the AssetManager and reused for every validation call.
     */
    private final XmlXsdValidator validator;

    public XmlValidatorModule(ReactApplicationContext reactContext) {
        super(reactContext);
        validator = new XmlXsdValidator(reactContext.getAssets());
    }

    @NonNull
    @Override
    public String getName() {
        return "XmlValidator";
    }

    @ReactMethod
    public void validateXmlAgainstAllSchemas(String xmlPath, Promise promise) {
        try {
            Log.d("ContentValues", "validateXmlAgainstAllSchemas: " + xmlPath );
            XmlXsdValidator.ValidationResult result = validator.validateAgainstAllSchemas(xmlPath);

            // Java lists cannot cross the bridge directly, so both result lists are copied in
            // order into bridge arrays.
            WritableMap response = Arguments.createMap();
            WritableArray matchingSchemas = Arguments.createArray();
            WritableArray validationErrors = Arguments.createArray();

            // Add matching schemas
            for (String schema : result.matchingSchemas) {
                matchingSchemas.pushString(schema);
            }

            // Add validation errors
            for (String error : result.validationErrors) {
                validationErrors.pushString(error);
            }

            response.putArray("matchingSchemas", matchingSchemas);
            response.putArray("validationErrors", validationErrors);
            // isValid comes from the result object itself rather than from either array.
            response.putBoolean("isValid", result.isValid());

            promise.resolve(response);
        } catch (Exception e) {
            promise.reject("VALIDATION_ERROR", e.getMessage());
        }
    }
}
