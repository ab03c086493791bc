// Part of the CryptoPro JCSP stand-in: the common base of JCSP and JCSP_2 (services made by factories; the container stores).
package ru.ZalteVio.JCSP;

import java.security.Provider;
import java.util.Arrays;
import java.util.function.Supplier;

abstract class ContainerProvider extends Provider {

    ContainerProvider(String name, String info) {
        super(name, "1.0", info);
    }

    /** HDIMAGE and the reader key-container stores. */
    void putKeyStores() {
        service("KeyStore", ContainerStore.HDIMAGE, ContainerStore.class, () -> new ContainerStore(ContainerStore.HDIMAGE));
        for (String reader : ContainerStore.READERS) {
            service("KeyStore", reader, ContainerStore.class, () -> new ContainerStore(reader));
        }
    }

    void service(String type, String algorithm, Class<?> implementation, Supplier<Object> factory, String... aliases) {
        putService(new Provider.Service(this, type, algorithm, implementation.getName(), aliases.length == 0 ? null : Arrays.asList(aliases), null) {
            public Object newInstance(Object constructorParameter) {
                return factory.get();
            }
        });
    }
}
