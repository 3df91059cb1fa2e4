package com.tibco.security;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the attribute values of a Distinguished Name (DN). The following
 * DN attributes are maintained by this class:- <br><br>
 * 
 * <ul>
 * <li>CN (Common Name)</li>
 * <li>C (Country)</li>
 * <li>ST (State)</li>
 * <li>L (Locality)</li>
 * <li>O (Organization)</li>
 * <li>OU (Organizational Unit)</li>
 * <li>EMAILADDRESS (Email Address)</li>
 * </ul>
 *
 */
public class DN implements Serializable
{
    /**
     * Changing this value makes previously serialized DN instances fail to deserialize.
     */
    private static final long serialVersionUID = 8949730129575659144L;
    /**
     * The map constructor keeps the caller's map rather than copying it, so changes made through
     * either side are seen by the other. equals and hashCode depend on it.
     */
    final Map<String, String> data;

    /**
     * The Common Name (CN) atribute used within a DN.
     */
    public static final String CN = "CN";
    /**
     * The Country (C) atribute used within a DN.
     */
    public static final String C = "C";
    /**
     * The State (ST) atribute used within a DN.
     */
    public static final String ST = "ST";
    /**
     * The Locality (L) atribute used within a DN.
     */
    public static final String L = "L";
    /**
     * The Organization (O) atribute used within a DN.
     */
    public static final String O = "O";
    /**
     * The Organization Unit (OU) atribute used within a DN.
     */
    public static final String OU = "OU";
    /**
     * The E-mail address (EMAILADDRESS) atribute used within a DN.
     */
    public static final String EMAIL = "EMAILADDRESS";

    /**
     * Accepted as an alias on input and always stored under EMAIL.
     */
    static final String EMAIL_OLD = "EMAIL";

    /**
     * Constructor
     * 
     * @param data The <code>DN</code> is built with this data
     *  
     */
    public DN(Map<String, String> data)
    {
        this.data = data;
        // This modifies the caller's map. If both keys are present, the EMAIL value overwrites the
        // EMAILADDRESS value.
        if (data.containsKey(DN.EMAIL_OLD)){
            data.put(DN.EMAIL, data.remove(DN.EMAIL_OLD));
        }
    }

    /**
     * Copy constructor
     */
    public DN(DN dn)
    {
        this.data = new HashMap<String,String>(dn.data);
    }

    /**
     * Reads the value of an attribute of the <code>DN</code>
     * 
     * @param name The name of the attribute
     * 
     * @return The value of the attribute
     */
    public String getAttributeValue(String name)
    {
        // Mapping the alias here lets both names reach the same entry.
        if (DN.EMAIL_OLD.equals(name)) {
            name = DN.EMAIL;
        }
        return data.get(name);
    }

    /**
     * Sets the value of an attribute of the <code>DN</code>
     * 
     * @param name The name of the attribute
     * @param value The value of the attribute
     */
    public void setAttributeValue(String name, String value)
    {
        if (DN.EMAIL_OLD.equals(name)) {
            name = DN.EMAIL;
        }
        data.put(name, value);
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o)
    {
        // Equality compares map contents only, so entry order does not matter.
        if (o instanceof DN) return ((DN) o).data.equals(data);
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#hashCode()
     */
    public int hashCode()
    {
        return data.hashCode();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        StringBuilder sb= new StringBuilder();
        boolean first=true;
        // Output order follows the map's iteration order, so equal DNs can print in different
        // orders.
        for (Map.Entry<String, String> o: data.entrySet()){
            if (!first)
                sb.append(",");
            else
                first=false;
            sb.append(o.getKey());
            sb.append("=\"");
            sb.append(escapeComma(o.getValue()));
            sb.append('"');
        }
        return sb.toString();
    }

    /**
     * Each comma becomes backslash-comma. For example, a,b,c gives a\,b\,c. A value without commas
     * is returned as is.
     */
    private static CharSequence escapeComma(String v) {
        int start=0;
        int i= v.indexOf(',');
        if (i<0) {
            return v;
        }
        else {
            StringBuilder buf=new StringBuilder();

            do {
                buf.append(v, start, i);
                buf.append("\\,");
                start=i+1;
                i = v.indexOf(',', start);
            }while (i>-1);

            buf.append(v, start, v.length());
            return buf.toString();
        }
    }

}
