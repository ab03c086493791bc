// Stand-in for CryptoPro JCP ru.CryptoPro.JCP.params.OID: an object identifier as its arcs.
package ru.ZalteVio.JCP.params;

public class OID {
    public final int[] value;

    public OID(String dotted) {
        String[] arcs = dotted.trim().split("\\.");
        value = new int[arcs.length];
        for (int i = 0; i < arcs.length; i++) value[i] = Integer.parseInt(arcs[i]);
    }

    public String toString() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < value.length; i++) s.append(i == 0 ? "" : ".").append(value[i]);
        return s.toString();
    }
}
