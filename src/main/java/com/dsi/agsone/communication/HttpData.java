/*
 * Describes one multipart field for CommPacket.CreateEntity: a name, a kind and a value, where
 * DT_FILE values must be File objects and DT_TEXT values are converted to strings.
 */
package com.dsi.agsone.communication;

import java.io.Serializable;

public class HttpData implements Serializable
{
    public enum DataType
    {
        DT_UNDEFINED,
        DT_TEXT,
        DT_FILE
    }

    private static final long serialVersionUID = 1L;

    public DataType m_eType = DataType.DT_UNDEFINED;
    public String FieldName = "";
    public Object Value;

    public HttpData(String strFieldName, DataType eType, Object oVal)
    {
        FieldName = strFieldName;
        Value = oVal;
        m_eType = eType;
    }
}
