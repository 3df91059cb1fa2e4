// Stand-in for IAIK's iaik.asn1.structures.AlgorithmID, written from its caller
// (impl/entrust61/ShroudedPKImpl): the password-based encryption algorithms used, by their names in
// the JDK.
package iaik.asn1.structures;

public class AlgorithmID {
    public static final AlgorithmID pbeWithMD5AndDES_CBC = new AlgorithmID("PBEWithMD5AndDES");
    public static final AlgorithmID pbeWithSHAAnd40BitRC2_CBC = new AlgorithmID("PBEWithSHA1AndRC2_40");
    public static final AlgorithmID pbeWithSHAAnd3_KeyTripleDES_CBC = new AlgorithmID("PBEWithSHA1AndDESede");

    private final String name;

    private AlgorithmID(String name) {
        this.name = name;
    }

    /** @return the algorithm's name in the JDK */
    public String getName() {
        return name;
    }
}
