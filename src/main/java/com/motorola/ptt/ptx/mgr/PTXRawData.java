package com.motorola.ptt.ptx.mgr;

/**
 * Base for parsed PTX packets, with big-endian version, header length, NMT and app ID fields.
 */
class PTXRawData
{

    final static byte RESPONSE_SOLICITED = (byte) 0x80;

    /**
     * Static, so the r bit from the last setRbit call is shared by every instance and every
     * thread.
     */
    protected static boolean NMT_R_BIT = false;

    protected byte mVN;

    protected byte mHL;

    protected byte[] mNMT = new byte[2];

    protected byte[] mAppId = new byte[2];

    /**
     * Reads a big-endian unsigned value from 2 bytes, or a signed int from 4 bytes. Any other
     * length returns 0. For example, {0x80,0x05} gives 0x8005.
     */
    public static int byte2int(byte[] res)
    {
        // 一个byte数据左移24位变成0x??000000，再右移8位变成0x00??0000

        int target = 0;
        if (res.length == 2)
        {
            target = (res[1] & 0xff) | ((res[0] << 8) & 0xff00);
        } else if (res.length == 4)
        {
            target = (res[3] & 0xff) | ((res[2] << 8) & 0xff00) | ((res[1] << 24) >>> 8) | (res[0] << 24);
        }

        return target;
    }

    /**
     * True only when the top bit of hiNMT is set, so 0x80 and 0x85 both count as responses.
     */
    public static void setRbit(byte hiNMT)
    {
        NMT_R_BIT = false;

        if ((byte) (hiNMT & 0x80) == RESPONSE_SOLICITED)
        {
            NMT_R_BIT = true;
        }
    }

    public static boolean getRbit()
    {
        return NMT_R_BIT;
    }

    /**
     * get the application ID
     * 
     * @return the application ID
     */
    public int getAppID()
    {
        return byte2int(mAppId);
    }

    /**
     * get the Name Message TYpe
     * 
     * @return the Name Message TYpe
     */
    public int getNMT()
    {
        /*
         * The response may carry the r bit in the NMT; mask it so the
         * plain NMT value is returned.
         */
        mNMT[0] = (byte) (mNMT[0] & 0x7f);

        return byte2int(mNMT);
    }

    /**
     * get the Name Message TYpe without masking the r bit
     * 
     * @return the Name Message TYpe
     */
    public int getiExNMT()
    {
        return byte2int(mNMT);
    }
}
