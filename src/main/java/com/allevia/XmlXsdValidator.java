/*
 * Validates an XML file on disk against XSD schemas bundled in the app's "mchd" asset folder,
 * either against every discovered schema or against one named schema. The constructor lists that
 * folder once and keeps the .xsd names. Each check compiles the schema through getSchema, which
 * caches compiled Schema objects by file name and loads included or imported schemas from the same
 * folder through AssetLSResourceResolver. DetailedErrorHandler rethrows the first error, so a
 * violation surfaces as an exception, and the public methods turn those exceptions into
 * ValidationResult error strings.
 */
package com.allevia;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XmlXsdValidator {
    private static final String TAG = "XmlXsdValidator";
    /**
     * The cache is flushed all at once rather than evicted entry by entry. For example, when it
     * already holds 50 schemas and a 51st is requested, the map is cleared before the new one
     * loads.
     */
    private static final int MAX_CACHE_SIZE = 50;

    /**
     * Keyed by the bare XSD file name, exactly as stored in availableSchemas.
     */
    private final Map<String, Schema> schemaCache = new HashMap<>();
    private final AssetManager assetManager;
    /**
     * Filled only by the constructor. validateAgainstSchema checks membership against it, and
     * validateAgainstAllSchemas walks it in the order assetManager.list returned.
     */
    private final List<String> availableSchemas = new ArrayList<>();

    /**
     * Validity depends only on matchingSchemas, so validationErrors can be non-empty while isValid
     * is true. For example, with three schemas of which one passes, isValid is true and there are
     * two error entries.
     */
    public static class ValidationResult {
        public final List<String> matchingSchemas;
        public final List<String> validationErrors;

        public ValidationResult(List<String> matchingSchemas, List<String> validationErrors) {
            this.matchingSchemas = matchingSchemas;
            this.validationErrors = validationErrors;
        }

        public boolean isValid() {
            return !matchingSchemas.isEmpty();
        }
    }

    public XmlXsdValidator(AssetManager assetManager) {
        this.assetManager = assetManager;
        discoverAvailableSchemas();
    }

    /**
     * Only top-level names ending in ".xsd" are kept. On an IOException the list stays empty, and
     * validateAgainstAllSchemas then returns two empty lists, so isValid is false with no error
     * message.
     */
    private void discoverAvailableSchemas() {
        try {
            String[] files = assetManager.list("mchd");
            if (files == null) {
                Log.w(TAG, "Папка mchd не найдена или пуста");
                return;
            }

            for (String file : files) {
                if (file.endsWith(".xsd")) {
                    availableSchemas.add(file);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Ошибка при поиске XSD схем", e);
        }
    }

    public ValidationResult validateAgainstAllSchemas(String xmlPath) {
        // Blank or whitespace-only paths are rejected before the file system is touched.
        if (xmlPath == null || xmlPath.trim().isEmpty()) {
            Log.e(TAG, "XML файл не указан");
            return new ValidationResult(new ArrayList<>(),
                    Collections.singletonList("XML файл не указан"));
        }

        File xmlFile = new File(xmlPath);
        // A directory fails here too, because isFile is required as well as exists.
        if (!xmlFile.exists() || !xmlFile.isFile()) {
            Log.e(TAG, "XML файл не найден: " + xmlPath);
            return new ValidationResult(new ArrayList<>(),
                    Collections.singletonList("XML файл не найден: " + xmlPath));
        }

        List<String> matchingSchemas = new ArrayList<>();
        List<String> validationErrors = new ArrayList<>();

        // Each schema is tried on its own, and a failure adds one message before the loop moves
        // on, so one XML file can match several schemas.
        for (String schemaName : availableSchemas) {
            try {
                // A document that breaks a schema arrives as a SAXException rethrown by
                // DetailedErrorHandler, which is how non-matching schemas end up in
                // validationErrors.
                if (validateXmlAgainstXsd(xmlPath, schemaName)) {
                    matchingSchemas.add(schemaName);
                }
            } catch (SAXException e) {
                String errorMessage = String.format("%s: SAX ошибка - %s", schemaName, e.getMessage());
                validationErrors.add(errorMessage);
                Log.w(TAG, errorMessage);
            } catch (IOException e) {
                String errorMessage = String.format("%s: IO ошибка - %s", schemaName, e.getMessage());
                validationErrors.add(errorMessage);
                Log.w(TAG, errorMessage);
            } catch (Exception e) {
                // Runtime exceptions are recorded with just the schema name and message, so one
                // failing schema cannot stop the loop.
                String errorMessage = String.format("%s: %s", schemaName, e.getMessage());
                validationErrors.add(errorMessage);
                Log.w(TAG, "Неожиданная ошибка при валидации: " + errorMessage);
            }
        }

        return new ValidationResult(matchingSchemas, validationErrors);
    }

    public ValidationResult validateAgainstSchema(String xmlPath, String schemaName) {
        // The name must exactly match a discovered asset file name, e.g. "foo.xsd", not
        // "mchd/foo.xsd". xmlPath is not pre-checked here, so a missing file comes back through
        // the catch below as a "schemaName: message" error.
        if (!availableSchemas.contains(schemaName)) {
            String error = "Схема не найдена: " + schemaName;
            Log.e(TAG, error);
            return new ValidationResult(new ArrayList<>(), Collections.singletonList(error));
        }

        try {
            if (validateXmlAgainstXsd(xmlPath, schemaName)) {
                return new ValidationResult(Collections.singletonList(schemaName), new ArrayList<>());
            } else {
                return new ValidationResult(new ArrayList<>(),
                        Collections.singletonList("Валидация не прошла"));
            }
        } catch (Exception e) {
            // Every exception type collapses into one message prefixed with the schema name.
            String errorMessage = String.format("%s: %s", schemaName, e.getMessage());
            Log.w(TAG, errorMessage);
            return new ValidationResult(new ArrayList<>(),
                    Collections.singletonList(errorMessage));
        }
    }

    private boolean validateXmlAgainstXsd(String xmlPath, String xsdName)
            throws SAXException, IOException {
        // getSchema compiles and caches the schema on first use. Later calls reuse the compiled
        // Schema and only create a fresh Validator with its own error handler.
        Schema schema = getSchema(xsdName);
        Validator validator = schema.newValidator();
        validator.setErrorHandler(new DetailedErrorHandler(xsdName));
        // Block external DTDs in the validated document where the implementation supports it
        try {
            // An empty value permits no access protocol. An implementation that does not recognise
            // the property throws a SAXException subclass, which is swallowed so validation still
            // runs without the restriction.
            validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        } catch (SAXException ignored) {
        }

        // Try-with-resources closes the file stream whether validation passes or throws. Reaching
        // the return means no error or fatal error was reported, since the handler rethrows both.
        try (InputStream is = new FileInputStream(xmlPath)) {
            validator.validate(new StreamSource(is));
            return true;
        }
    }

    private Schema getSchema(String xsdName) throws SAXException, IOException {
        // A cached entry is never null, because only successfully compiled schemas are put into
        // the map.
        if (schemaCache.containsKey(xsdName)) {
            return schemaCache.get(xsdName);
        }

        if (schemaCache.size() >= MAX_CACHE_SIZE) {
            schemaCache.clear();
        }

        // The top-level StreamSource carries no system ID, so the resolver set below is what
        // locates included or imported schemas, by file name in the same asset folder. A new
        // factory is created for each schema load.
        try (InputStream xsdStream = assetManager.open("mchd/" + xsdName)) {
            SchemaFactory factory = createSchemaFactory();
            factory.setResourceResolver(new AssetLSResourceResolver());

            Schema schema = factory.newSchema(new StreamSource(xsdStream));
            schemaCache.put(xsdName, schema);

            return schema;
        } catch (IOException e) {
            // Logged and rethrown unchanged so the caller records a per-schema message. Nothing is
            // cached when loading fails.
            Log.e(TAG, "Ошибка загрузки схемы " + xsdName, e);
            throw e;
        } catch (SAXException e) {
            Log.e(TAG, "Ошибка парсинга схемы " + xsdName, e);
            throw e;
        }
    }

    /**
     * An IllegalArgumentException means the platform has no W3C XML Schema factory, so Xerces is
     * instantiated by reflection instead. If that class is absent or cannot be created, the
     * failure is wrapped in a SAXException and callers handle it like a schema error.
     */
    private SchemaFactory createSchemaFactory() throws SAXException {
        try {
            return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        } catch (IllegalArgumentException e) {
            try {
                Class<?> factoryClass = Class.forName("org.apache.xerces.jaxp.validation.XMLSchemaFactory");
                return (SchemaFactory) factoryClass.newInstance();
            } catch (Exception ex) {
                Log.e(TAG, "Не удалось создать SchemaFactory", ex);
                throw new SAXException("Failed to create SchemaFactory", ex);
            }
        }
    }

    /**
     * Warnings are dropped. Errors and fatal errors are logged with the schema name, line and
     * column, then rethrown, which ends Validator.validate at the first violation. Each schema
     * therefore contributes at most one message.
     */
    private static class DetailedErrorHandler implements ErrorHandler {
        private final String schemaName;

        public DetailedErrorHandler(String schemaName) {
            this.schemaName = schemaName;
        }

        @Override
        public void warning(SAXParseException e) throws SAXException {
            // Предупреждения игнорируем
        }

        @Override
        public void error(SAXParseException e) throws SAXException {
            Log.w(TAG, String.format("[%s] Ошибка в строке %d, колонка %d: %s",
                    schemaName, e.getLineNumber(), e.getColumnNumber(), e.getMessage()));
            throw e;
        }

        @Override
        public void fatalError(SAXParseException e) throws SAXException {
            Log.e(TAG, String.format("[%s] Критическая ошибка в строке %d, колонка %d: %s",
                    schemaName, e.getLineNumber(), e.getColumnNumber(), e.getMessage()));
            throw e;
        }
    }

    /**
     * An inner class so it can reach assetManager. Only the last path segment of systemId is used,
     * so "common/types.xsd" and "../types.xsd" both load "mchd/types.xsd", and same-named files
     * from different folders map to one asset. Returning null leaves resolution to the factory's
     * default behaviour.
     */
    private class AssetLSResourceResolver implements LSResourceResolver {
        @Override
        public LSInput resolveResource(String type, String namespaceURI, String publicId,
                                       String systemId, String baseURI) {
            if (systemId == null) return null; // импорт без schemaLocation: разбор по умолчанию
            try {
                // Извлекаем имя файла из systemId
                String fileName = systemId;
                if (systemId.contains("/")) {
                    fileName = systemId.substring(systemId.lastIndexOf('/') + 1);
                }

                // The opened stream is not closed here; it is handed to the parser inside
                // SimpleLSInput.
                InputStream stream = assetManager.open("mchd/" + fileName);
                return new SimpleLSInput(publicId, systemId, baseURI, stream);
            } catch (IOException e) {
                Log.w(TAG, "Не удалось найти ресурс: " + systemId + " - " + e.getMessage());
                return null;
            }
        }
    }

    /**
     * A plain holder for LSInput fields. The resolver sets only the IDs and the byte stream,
     * leaving characterStream and stringData null so the bytes are the input the parser reads.
     */
    private static class SimpleLSInput implements LSInput {
        private String publicId;
        private String systemId;
        private String baseURI;
        private InputStream byteStream;
        private Reader characterStream;
        private String stringData;
        private String encoding;
        private boolean certifiedText;

        public SimpleLSInput(String publicId, String systemId, String baseURI, InputStream byteStream) {
            this.publicId = publicId;
            this.systemId = systemId;
            this.baseURI = baseURI;
            this.byteStream = byteStream;
        }

        @Override public String getPublicId() { return publicId; }
        @Override public void setPublicId(String publicId) { this.publicId = publicId; }
        @Override public String getSystemId() { return systemId; }
        @Override public void setSystemId(String systemId) { this.systemId = systemId; }
        @Override public String getBaseURI() { return baseURI; }
        @Override public void setBaseURI(String baseURI) { this.baseURI = baseURI; }

        @Override
        public InputStream getByteStream() { return byteStream; }

        @Override
        public void setByteStream(InputStream byteStream) {
            // Replacing the stream closes the previous one unless it is the same object, and
            // passing null also closes the old stream, so a stream opened by the resolver is not
            // left open when swapped.
            if (this.byteStream != null && this.byteStream != byteStream) {
                try {
                    this.byteStream.close();
                } catch (IOException e) {
                    Log.w(TAG, "Ошибка при закрытии предыдущего InputStream", e);
                }
            }
            this.byteStream = byteStream;
        }

        @Override
        public Reader getCharacterStream() { return characterStream; }

        @Override
        public void setCharacterStream(Reader characterStream) { this.characterStream = characterStream; }

        @Override
        public String getStringData() { return stringData; }

        @Override
        public void setStringData(String stringData) { this.stringData = stringData; }

        @Override
        public String getEncoding() { return encoding; }

        @Override
        public void setEncoding(String encoding) { this.encoding = encoding; }

        @Override
        public boolean getCertifiedText() { return certifiedText; }

        @Override
        public void setCertifiedText(boolean certifiedText) { this.certifiedText = certifiedText; }
    }
}
