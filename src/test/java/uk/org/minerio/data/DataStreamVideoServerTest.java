package uk.org.minerio.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Image;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.ImageIcon;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import uk.org.minerio.stubs.VideoServerProcess;

/**
 * The data stream API (DataManager) reading a camera of the video server stand-in: each frame
 * arrives as a video buffer that decodes to a picture and a text buffer with the frame's comment.
 */
@Timeout(90)
class DataStreamVideoServerTest {

	@Test
	void framesArriveAsVideoAndTextBuffers() throws Exception {
		VideoServerProcess server = new VideoServerProcess(2);
		final BlockingQueue<Object[]> arrived = new LinkedBlockingQueue<Object[]>();
		DataStream stream = DataManager.getDataManager().createDataStream(
				"minerio://" + server.host() + "/display_pic.cgi?cam=2&res=lo");
		stream.addDataStreamListener(new DataStreamListener() {
			public void processDataStreamEvent(DataStreamEvent event) {
				// Only the first frame is kept; later events find the queue non-empty and are
				// ignored.
				if (event.getTrigger() == DataStreamEvent.Trigger.DATA_ARRIVED && arrived.isEmpty()) {
					DataBuffer[] buffers = event.getDataBuffers();
					// decoded here: the buffers share the reader's data only during the event
					arrived.add(new Object[]{buffers[0].getChannel(), buffers[0].getEncoding(),
							buffers[0].decodeVideo(), buffers[1].decodeText()});
				}
			}
		});
		try {
			stream.start();
			// A bounded poll fails with the stream's state when no data arrives, instead of
			// waiting for the class timeout.
			Object[] frame = arrived.poll(20, TimeUnit.SECONDS);
			assertNotNull(frame, "no data arrived, state " + stream.getState());
			assertEquals(DataStream.State.RUNNING, stream.getState());
			// The channel matches the cam=2 in the stream address.
			assertEquals(2, frame[0]);
			assertEquals(DataBuffer.Encoding.JPEG, frame[1]);
			// The low-resolution picture asked for with res=lo is 176 pixels wide.
			assertEquals(176, new ImageIcon((Image) frame[2]).getIconWidth());
			assertTrue(Arrays.asList((String[]) frame[3]).contains("Number: 2"), Arrays.toString((String[]) frame[3]));
		} finally {
			// The stream is stopped before the server it reads from is closed.
			stream.stop();
			server.close();
		}
	}
}
