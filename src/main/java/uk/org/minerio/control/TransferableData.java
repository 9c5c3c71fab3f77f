/*
 * Carries one dragged item through AWT drag and drop: the source object and optional position are
 * fixed at construction, while camera, host with protocol, state, time and name are set
 * afterwards. It offers a single flavor, DATA_FLAVOR, and getTransferData hands back this same
 * instance for it, so a drop target reads the fields straight from the object that was dragged.
 */
package uk.org.minerio.control;

import fj.data.Option;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

import uk.org.minerio.swing.Protocol;
import uk.org.minerio.swing.State;

/**
 * Class used for drag and drop functionality
 * 
 **/
public class TransferableData implements Transferable {
	/**
	 * Built from this class, so a drop target that asks for this flavor gets the TransferableData
	 * itself back.
	 */
	public static final DataFlavor DATA_FLAVOR = new DataFlavor(TransferableData.class, "TransferableData");

	/**
	 * One-element array filled in by the constructor; getTransferDataFlavors returns this same
	 * array each time.
	 */
	private final DataFlavor[] supportedDataFlavors = new DataFlavor[1];
	private int camera = 0;
	private Host host = null;
	private Protocol protocol;
	private State state = null;
	private Object source = null;
	private long julianTime = 0;
	private String friendlyName = null;
	private final Option<Integer> position;

	public TransferableData( Object source, Option<Integer> position ) {
		supportedDataFlavors[0] = DATA_FLAVOR;
		this.source  = source;
		this.position = position;
	}

	public Object getSource() {
		return source;
	}

	public void setCamera( int camera ) {
		this.camera = camera;
	}

	public int getCamera() {
		return camera;
	}

	/**
	 * Host and protocol are only set together here, so getProtocol returns null until this has
	 * been called.
	 */
	public void setHost( Host host, Protocol exclProtocol ) {
		this.host = host;
		this.protocol = exclProtocol;
	}

	public Host getHost() {
		return host;
	}

	public void setState( State state ) {
		this.state = state;
	}

	public State getState() {
		return state;
	}

	public void setJulianTime( long julianTime ) {
		this.julianTime = julianTime;
	}

	public long getJulianTime() {
		return julianTime;
	}

	public String getName() {
		return friendlyName;
	}

	public void setName( String fn ) {
		friendlyName = fn;
	}

	@Override
	public DataFlavor[] getTransferDataFlavors() {
		return supportedDataFlavors;
	}

	@Override
	public boolean isDataFlavorSupported( DataFlavor flavor ) {
		if( flavor != null ) {
			for( DataFlavor supportedDataFlavor : supportedDataFlavors ) {
				if( supportedDataFlavor.equals( flavor ) ) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	@Nullable public Object getTransferData( DataFlavor flavor )
	         throws UnsupportedFlavorException, IOException {
		// A supported flavor yields this instance; a null or any other flavor yields null rather
		// than an UnsupportedFlavorException.
		if( isDataFlavorSupported( flavor ) ) {
                return this;
        }
        return null;
	}

	public Protocol getProtocol() {
		return protocol;
	}

	/******************************************************************************************************************
	 * Gets the position of this object.
	 */
	public Option<Integer> getPosition() {
		return position;
	}
}
