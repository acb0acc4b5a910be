/*
 * Keeps the list of registered clients and a table mapping each outstanding request fingerprint to
 * the client ID and content type that sent it, so a later send result can be routed back.
 * registerClient inserts a built-in PVT entry on the first call after construction or reset. It
 * then adds, updates or removes clients by packed ID after checking token and content type.
 * sendRsp consumes a fingerprint entry and forwards the result to the matching client. Lookups are
 * linear scans that return the first match.
 */
package com.motorola.ptt.ptx.ixc;

import com.motorola.ptt.frameworks.logger.OLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * manager to handle all clients
 */
public class ClientManager {

    public static final String TAG = "ClientManager";

    private static final boolean DEBUG = false;

    private ArrayList<Client> mClients = new ArrayList<Client>();

    /**
     * Keyed by fingerprint, so each fingerprint maps to at most one pending request.
     */
    private HashMap<Integer, PrintCache> mFingerprint = new HashMap<Integer, PrintCache>();

    private boolean mInitialized = false;

    public static class PrintCache {
        PrintCache(int print, int id, int ctype) {
            mPrint = print;
            mClientID = id;
            mContentType = ctype;
        }

        public int mPrint;
        public int mClientID;
        public int mContentType;
    }

    public void reset() {
        mClients.clear();
        mFingerprint.clear();
        mInitialized = false;
    }

    /**
     * A fingerprint already present is logged and the new entry dropped, so the first caller keeps
     * the slot until removePrint or sendRsp clears it.
     */
    public void cachePrint(PrintCache p) {
        if (null != mFingerprint.get(p.mPrint)) {
            OLog.e(TAG, "error in conflict fingerprint");
        } else {
            mFingerprint.put(p.mPrint, p);
        }
    }

    public void getPrint(int print) {
        mFingerprint.get(print);
    }

    public void removePrint(int print) {
        mFingerprint.remove(print);
    }

    /**
     * The entry is removed before the client search, so the fingerprint is discarded even if its
     * client has gone, and a repeated result for it is ignored.
     */
    public void sendRsp(int result, int print) {
        PrintCache p = mFingerprint.get(print);

        if (p != null) {
            mFingerprint.remove(print);
            for (Client c : mClients) {
                // Both ID and content type must match, so a client re-registered under another
                // type does not get the reply.
                if (c.getID() == p.mClientID && c.mContentType == p.mContentType) {
                    c.sendRsp(result, p.mPrint);
                    break;
                }
            }
        }
    }

    /**
     * Returns a new array, so later changes to the list do not show up in it.
     */
    public Client[] getClients() {
        return mClients.toArray(new Client[mClients.size()]);
    }

    /**
     * Returns the earliest-added client when several share a type, or null.
     */
    public Client getClientByType(int type) {
        Client cli = null;

        for (Client c : mClients) {
            if (type == c.mContentType) {
                cli = c;
                break;
            }
        }
        return cli;
    }

    public Client getClient(int id) {
        Client cli = null;

        for (Client c : mClients) {
            if (id == c.getID()) {
                cli = c;
                break;
            }
        }
        return cli;
    }

    /**
     * The PVT entry has ID 0 (pid, token and role all zero) and a non-advertised discover entry,
     * so mkDiscover leaves it out.
     */
    private void makePVT() {
        Client pvt = new Client(0, 0, 0);
        DiscoverData discover = new DiscoverData();
        discover.mContentType = (byte) Client.RESMGR_IB_PVT_ENTITY;
        discover.mContentVersion = (byte) 1;
        discover.mFlag = 0;
        discover.mAdvertise = false;
        pvt.mDiscover = discover;
        pvt.mContentType = Client.RESMGR_IB_PVT_ENTITY;
        pvt.mContentVersion = (byte) 1;
        pvt.mAdvertise = false;

        mClients.add(pvt);
    }

    /**
     * Returns an IXCConstant code. The token check runs only when an entry with the same packed ID
     * exists, and the content type must lie in 100..110 and be one that fillDiscover supports.
     * Only on success does op take effect: register adds or updates, deregister removes the
     * matched entry, deregister-all clears the whole list including the PVT entry. Other op values
     * change nothing yet report success.
     */
    public int registerClient(Client newCli, int op) {
        // 1 means success
        int result = IXCConstant.IXC_SUCCESS;
        Client cli = null;

        // The PVT entry is created on the first registration, and again after reset because
        // reset() clears mInitialized.
        if (!mInitialized) {
            mInitialized = true;
            makePVT();
        }

        for (Client c : mClients) {
            if (c.mClientID == newCli.mClientID) {
                cli = c;
                OLog.d(TAG, "found an matched client, ID " + newCli.mClientID);
                break;
            }
        }

        if (cli != null && cli.mToken != newCli.mToken) {
            OLog.e(TAG, "mismatch register token: previous " + cli.mToken + " new "
                    + newCli.mToken);
            result = IXCConstant.IXC_TOKEN_MISMATCH;
        } else {
            if (newCli.mContentType >= Client.RESMGR_IB_MY_INFO_VCARD
                    && newCli.mContentType <= Client.RESMGR_IB_PTX_DATA_IP_RIM) {
                // fillDiscover runs before op is looked at, so a deregister also needs a supported
                // content type.
                if (!newCli.fillDiscover()) {
                    OLog.e(TAG, "unsupported content type: " + newCli.mContentType);
                    result = IXCConstant.IXC_NOT_SUPPORTED;
                }
            } else {
                OLog.e(TAG, "invalid content type: " + newCli.mContentType);
                result = IXCConstant.IXC_CONTENT_TYPE_NOT_EXIST;
            }
        }

        if (result == IXCConstant.IXC_SUCCESS) {
            if (op == IXCConstant.IXC_REG_REQ) {
                if (cli == null) {
                    mClients.add(newCli);
                } else {
                    cli.copy(newCli);
                }
            } else if (op == IXCConstant.IXC_DE_REG) {
                if (cli == null) {
                    result = IXCConstant.IXC_APP_NOT_REGISTERED;
                } else {
                    mClients.remove(cli);
                }
            } else if (op == IXCConstant.IXC_DE_REG_ALL) {
                if (cli == null) {
                    result = IXCConstant.IXC_APP_NOT_REGISTERED;
                } else {
                    mClients.clear();
                }
            }
        }
        return result;
    }

}
