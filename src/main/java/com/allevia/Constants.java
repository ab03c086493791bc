/*
 * Holds the storage paths shared across the app, and saves and loads the key-certificate
 * descriptor list as a JSON array with Gson. Export replaces the whole file. Import returns the
 * list, and if the file cannot be read it rewrites the file as an empty array so that later
 * imports succeed.
 */
package com.allevia;

import com.allevia.IHelper.KeyCertificateHandlerDescriptor;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;

public class Constants {
    //путь к зашитому лицензионному файлу
    public static final String licenseFile = "cprocsp".replaceAll("cprocsp", "") + "files/license.txt";
    //путь к зашитому лицензионному файлу для временной лицензии
    public static final String licenseTemporaryFile = "cprocsp".replaceAll("cprocsp", "") + "files/temporaryLicense.txt";
    //Путь к пользовательским и автоматически загружаемым ЧС
    public static final String CRLS_DIR = "cprocsp".replaceAll("cprocsp", "") + "files/autoLoadedCRLs";
    public static final String USER_CRLS_DIR = "cprocsp".replaceAll("cprocsp", "") + "files/CRLS";
    //Путь для сохранения привязанных запросов
    public static final String REQUESTS_DIR = "cprocsp".replaceAll("cprocsp", "") + "files/Requests";
    //Путь к файлам связок (Запрос - Контейнер)
    public static final String REQUEST_WITH_KEY = "cprocsp".replaceAll("cprocsp", "") + "files/REQUEST_WITH_KEY.json";
    /**
     * Read and written only by exportToJSON and importFromJSON below.
     */
    public static final String KEY_CERTIFICATE_HANDLER_DESCRIPTOR = "cprocsp".replaceAll("cprocsp", "") + "files/KEY_CERTIFICATE_HANDLER_DESCRIPTOR.json";
    // Путь к файлу со списком пользователей сертификационного центра 2.0
    public static final String CA20UsersFile = "cprocsp".replaceAll("cprocsp", "") + "files/CA20UsersFile.json";

    //Сохранение информации в Json
    public static boolean exportToJSON(ArrayList<KeyCertificateHandlerDescriptor> descriptors) {
        // Opening with append=false replaces the previous content, so each call stores the full
        // list and not a delta. Any failure prints the message and returns false.
        try (FileOutputStream fout = new FileOutputStream(KEY_CERTIFICATE_HANDLER_DESCRIPTOR, false)) {
            byte[] outputBytes = new Gson().toJson(descriptors).getBytes();
            fout.write(outputBytes, 0, outputBytes.length);
        } catch (Exception e) {
            System.out.println(e.getMessage());
            return false;
        }
        return true;
    }

    //Загрузка информации из Json
    public static ArrayList<KeyCertificateHandlerDescriptor> importFromJSON() {
        // A missing file, malformed JSON or an empty file all fall through to the reset below. For
        // an empty file Gson returns null, and Arrays.asList then throws.
        try (FileInputStream fileInputStream = new FileInputStream(KEY_CERTIFICATE_HANDLER_DESCRIPTOR);
             InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream)) {
            Gson gson = new Gson();
            KeyCertificateHandlerDescriptor[] array = gson.fromJson(inputStreamReader, KeyCertificateHandlerDescriptor[].class);
            return new ArrayList<>(Arrays.asList(array));
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
        //очищаем файл, в случае повреждения данных и возвращаем пустой массив
        try{
            File fileToClean = new File(KEY_CERTIFICATE_HANDLER_DESCRIPTOR);
            PrintWriter writer = new PrintWriter(fileToClean);
            writer.print("[]");
            writer.close();
            return new ArrayList<>();
        }catch (Exception e){
            System.out.println(e.getMessage());}
        return new ArrayList<>();
    }
}
