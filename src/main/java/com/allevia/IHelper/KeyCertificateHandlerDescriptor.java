package com.allevia.IHelper;

public class KeyCertificateHandlerDescriptor {
    public String store; // Тип хранилища сертификата. Например: "HDIMAGE"
    public String serial; // Серийный номер сертификата в верхнем регистре
    public String SN; // Издатель сертификата
    public String container; // Alias сертификата
}
