/*
 * Builds a record of one discovered device from a discovery reply packet, then works out how the
 * device can be reached from the local network. Both public constructors pass their packet to one
 * private constructor. That constructor reads each attribute by its numeric type code, casts it to
 * the matching attribute class, and copies its values into fields. Codes it does not list are
 * skipped. After that, the scope is worked out from the link-local flag and the DHCP info.
 * Equality and hashing use only the MAC bytes, so two replies from the same device compare equal
 * even if their other fields differ.
 */
package com.solvilio.dataman.quicksetup.model.cognamer.model;

import android.net.DhcpInfo;

import com.solvilio.dataman.quicksetup.discovery.InetAddressConverter;
import com.solvilio.dataman.sdk.net.ModelPortMap;
import com.solvilio.dataman.sdk.net.packet.AddressAttribute;
import com.solvilio.dataman.sdk.net.packet.Attribute;
import com.solvilio.dataman.sdk.net.packet.DescriptionAttribute;
import com.solvilio.dataman.sdk.net.packet.FirmwareAttribute;
import com.solvilio.dataman.sdk.net.packet.HostAttribute;
import com.solvilio.dataman.sdk.net.packet.IpSettingsAttribute;
import com.solvilio.dataman.sdk.net.packet.MacAttribute;
import com.solvilio.dataman.sdk.net.packet.MapAttribute;
import com.solvilio.dataman.sdk.net.packet.ModelAttribute;
import com.solvilio.dataman.sdk.net.packet.PortAttribute;
import com.solvilio.dataman.sdk.net.packet.SerialAttribute;
import com.solvilio.dataman.sdk.net.packet.ExtendedInfoPacket;
import com.solvilio.dataman.sdk.net.packet.InfoPacket;
import com.solvilio.dataman.sdk.net.packet.Packet;

import java.net.InetAddress;
import java.util.Arrays;

public class CogNamerDevice {
    private InetAddress mDefaultGateway;
    private boolean mDhcpEnabled;
    private InetAddress mDnsServer;
    private String mDomain;
    private String mFirmwareVersion;
    private InetAddress mIpAddress;
    private boolean mLinkLocalIP;
    private byte[] mMacAddress;
    private String mMacAddressFormatted;
    private String mModelNumber;
    private String mName;
    /**
     * Telnet port taken from the map attribute with code 43; it stays 0 when that entry is missing
     * or unreadable.
     */
    private int mPort;
    private CogNamerDeviceScope scope;
    private String mSerialNumber;
    private InetAddress mSubnetMask;
    private String mSystemDescription;
    /**
     * Holds the port value from attribute code 32, which getDeviceTypeName uses as the key for
     * ModelPortMap.modelForPort.
     */
    private int mDeviceType;

    public InetAddress getDefaultGateway() {
        return mDefaultGateway;
    }

    public int getDeviceType() {
        return mDeviceType;
    }

    public String getFirmwareVersion() {
        return mFirmwareVersion;
    }

    public InetAddress getIpAddress() {
        return mIpAddress;
    }

    public byte[] getMacAddress() {
        return mMacAddress;
    }

    public String getMacAddressFormatted() {
        return mMacAddressFormatted;
    }

    public String getName() {
        return mName;
    }

    public int getPort() {
        return mPort;
    }

    public CogNamerDeviceScope getScope() {
        return scope;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public InetAddress getSubnetMask() {
        return mSubnetMask;
    }

    /**
     * Maps the stored code-32 port value to a model name through ModelPortMap.
     */
    public String getDeviceTypeName() {
        return ModelPortMap.modelForPort(mDeviceType);
    }

    public boolean isDhcpEnabled() {
        return mDhcpEnabled;
    }

    public boolean isLinkLocalIP() {
        return mLinkLocalIP;
    }

    @Override
    public String toString() {
        return "CogNamerDevice [mName=" + mName + ", mIpAddress=" + mIpAddress + "]";
    }

    public CogNamerDevice(InfoPacket infoPacket, DhcpInfo dhcpInfo) {
        this((Packet) infoPacket, dhcpInfo);
    }

    public CogNamerDevice(ExtendedInfoPacket extendedInfoPacket, DhcpInfo dhcpInfo) {
        this((Packet) extendedInfoPacket, dhcpInfo);
    }

    /**
     * Any field whose attribute code is absent from the packet keeps its default of null, 0 or
     * false. If an attribute appears more than once, the later one wins.
     */
    private CogNamerDevice(Packet packet, DhcpInfo dhcpInfo) {
        for (Attribute attr : packet.getAttributes()) {
            switch (attr.getType()) {
                // Each cast expects a fixed attribute class for its code; an attribute of another
                // class throws ClassCastException out of the constructor.
                case 32:
                    this.mDeviceType = ((PortAttribute) attr).getPort();
                    break;
                case 33:
                    MacAttribute macAttribute = (MacAttribute) attr;
                    this.mMacAddress = macAttribute.getValue();
                    this.mMacAddressFormatted = macAttribute.toMacString();
                    break;
                case 34:
                    mName = ((HostAttribute) attr).getText();
                    break;
                case 35:
                    mIpAddress = ((AddressAttribute) attr).getAddress();
                    break;
                case 36:
                    IpSettingsAttribute ipSettingsAttribute = (IpSettingsAttribute) attr;
                    this.mDomain = ipSettingsAttribute.getSettings().getDomain();
                    this.mDefaultGateway = ipSettingsAttribute.getSettings().getDefaultGateway();
                    this.mSubnetMask = ipSettingsAttribute.getSettings().getSubnetMask();
                    // All IP settings come from the code-36 attribute, so its link-local flag is
                    // what picks the LinkLocal scope below.
                    this.mDhcpEnabled = ipSettingsAttribute.getSettings().isDhcpEnabled();
                    this.mDnsServer = ipSettingsAttribute.getSettings().getDnsServer();
                    this.mLinkLocalIP = ipSettingsAttribute.getSettings().isLinkLocal();
                    break;
                case 37:
                    this.mModelNumber = ((ModelAttribute) attr).getText();
                    break;
                case 38:
                    this.mSerialNumber = ((SerialAttribute) attr).getText();
                    break;
                case 39:
                    this.mFirmwareVersion = ((FirmwareAttribute) attr).getText();
                    break;
                case 40:
                    this.mSystemDescription = ((DescriptionAttribute) attr).getText();
                    break;
                case 43:
                    try {
                        // A missing "telnet" entry makes intValue throw on null, and a value of
                        // another type fails the Long cast. Either way the catch leaves mPort at
                        // 0.
                        mPort = ((Long) ((MapAttribute) attr).getEntries().get("telnet")).intValue();
                        break;
                    } catch (Exception e) {
                        break;
                    }
            }
        }
        // Link-local takes priority, so the DHCP comparison is never made for such devices.
        if (isLinkLocalIP()) {
            scope = CogNamerDeviceScope.LinkLocal;
        } else {
            scope = CogNamerDeviceScope.Unknown;
            // Without DHCP info there is nothing to compare against, so the scope stays Unknown.
            if (dhcpInfo != null) {
                int deviceAddr = InetAddressConverter.toIntAddress(getIpAddress());
                int netmask = dhcpInfo.netmask;
                if ((dhcpInfo.gateway & netmask) == (netmask & deviceAddr)) {
                    scope = CogNamerDeviceScope.SubnetLocal;
                } else {
                    scope = CogNamerDeviceScope.RemoteSubnet;
                }
            }
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || CogNamerDevice.class != obj.getClass()) {
            return false;
        }
        // Only the MAC decides equality; two devices that both lack a MAC (null arrays) count as
        // equal.
        if (!Arrays.equals(this.mMacAddress, ((CogNamerDevice) obj).mMacAddress)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Hashes the same MAC bytes that equals compares, so equal devices always share a hash
        // code.
        return Arrays.hashCode(this.mMacAddress) + 31;
    }
}
