/*
 * Lets the user line up the on-screen phi circle, the stage axes and one arrow per camera with the
 * physical instrument. Each item is turned by its own slider, which runs from -179 to 180 degrees.
 * Every slider change repaints the diagram and updates the text field beside the slider, and that
 * field also snaps the value to multiples of 5 while the user drags. The constructor loads stored
 * offsets from the instrument configuration and from one configuration per camera. finish() writes
 * the slider angles and the clockwise or counter-clockwise choice back to those same keys.
 */
package rentarel.ssi.grip.configure;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.util.Hashtable;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import rentarel.ssi.actor.ActorUtils;
import rentarel.ssi.core.swing.TableLayout;
import rentarel.ssi.core.util.Configuration;
import rentarel.ssi.core.wizard.WizardScreen;
import rentarel.ssi.grip.Camera;

/**
 * Wizard screen for lining up the phi, stage and camera orientations with the instrument.
 */
public class OrientationScreen extends WizardScreen {
	
	private static final Stroke OBJECT_STROKE = new BasicStroke( 3 );
	private static final Stroke LABEL_STROKE = new BasicStroke( 1 );
	private static final int ARROW_LENGTH = 3;
	private static final Color PHI_COLOR = Color.BLACK;
	private static final int PHI_RADIUS = 50;
	private static final Color STAGE_COLOR = Color.BLUE;
	private static final int STAGE_RADIUS = 30;
	/**
	 * drawCamera indexes this array by camera number, so colours exist only for cameras 0 and 1.
	 */
	private static final Color[] CAMERA_COLOR = { new Color( 255, 0, 0 ), new Color( 255, 128, 0 ) };
	private static final int CAMERA_RADIUS = 85;
	private static final int STEP_SIZE = 5;
	private static final int DIAGRAM_PADDING = 30;
	/**
	 * The largest radius is the camera's 85, so the size is 2 * 85 + 30 = 200 pixels square.
	 */
	private static final int DIAGRAM_SIZE = 2 * Math.max( PHI_RADIUS, Math.max( STAGE_RADIUS, CAMERA_RADIUS ) ) + DIAGRAM_PADDING;
	/**
	 * One label table is shared by every slider. It labels the two ends of the range and the
	 * quarter turns.
	 */
	private static final Hashtable labelTable;

	static {
		labelTable = new Hashtable();
		labelTable.put( new Integer( -179 ), new JLabel( "-179" ) );
		labelTable.put( new Integer( -90 ), new JLabel( "-90" ) );
		labelTable.put( new Integer( 0 ), new JLabel( "0" ) );
		labelTable.put( new Integer( 90 ), new JLabel( "90" ) );
		labelTable.put( new Integer( 180 ), new JLabel( "180" ) );
	}

	// Members
	private final Configuration instConfig;
	private final Configuration[] cameraConfig;
	/**
	 * This field must stay declared above the slider fields, because createSlider adds it while
	 * those fields are being initialised. It reads diagram only when an event arrives, and by then
	 * diagram has been set.
	 */
	private final ChangeListener sliderListener = new ChangeListener() {
		public void stateChanged( ChangeEvent evt ) {
			diagram.repaint();
		}
	};
	/**
	 * paint is overridden rather than paintComponent, so paintDiagram draws the whole panel,
	 * including its background.
	 */
	private final JPanel diagram = new JPanel( null ) {
		public void paint( Graphics g ) {
			paintDiagram( ( Graphics2D )g, getSize() );
		}
	};
	private final JSlider phiSlider = createSlider();
	private final JSlider stageSlider = createSlider();
	private final JSlider[] cameraSlider;
	private final JRadioButton cwRadio = new JRadioButton( "Clockwise" );
	private final JRadioButton ccwRadio = new JRadioButton( "Counter-clockwise" );

	/**
	 * Default constructor
	 */
	public OrientationScreen() {
		super( new BorderLayout() );

		// The columns are label, gap, slider, gap and angle text. The camera rows start at row 2,
		// and row 4 holds the phi direction buttons, so rows 2 and 3 leave room for two cameras.
		JPanel panel = new JPanel( new TableLayout( new double[][] {
				{ TableLayout.PREFERRED, 5, TableLayout.FILL, 5, TableLayout.PREFERRED },
				{ TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED, TableLayout.PREFERRED,
				  TableLayout.PREFERRED } } ) );
		instConfig = ActorUtils.getConfiguration();
		// The camera count defaults to 1 when the key is missing.
		int cameraCount = instConfig.getInt( "cameraCount", 1 );
		cameraConfig = new Configuration[ cameraCount ];
		for( int cam = 0; cam < cameraCount; cam++ )
			cameraConfig[ cam ] = Camera.createCameraConfiguration( cam );

		panel.add( new JLabel( "Phi Goniometer:" ), "0 0 r c" );
		panel.add( phiSlider, "2 0" );
		panel.add( createAngleDisplay( phiSlider ), "4 0 l c" );
		panel.add( new JLabel( "Stage (MicroGlide):" ), "0 1 r c" );
		panel.add( stageSlider, "2 1" );
		panel.add( createAngleDisplay( stageSlider ), "4 1 l c" );

		cameraSlider = new JSlider[ cameraCount ];
		for( int cam = 0; cam < cameraSlider.length; cam++ ) {
			cameraSlider[ cam ] = createSlider();
			// The camera index is turned into a letter: 0 gives 'A' and 1 gives 'B'.
			panel.add( new JLabel( "Camera " + ( char )( 'A' + cam ) + ':' ), "0 " + ( cam + 2 ) + " r c" );
			panel.add( cameraSlider[ cam ], "2 " + ( cam + 2 ) );
			panel.add( createAngleDisplay( cameraSlider[ cam ] ), "4 " + ( cam + 2 ) + " l c" );
		}
		
		// Add the radio buttons for phi orientation
		JPanel rotationPanel = new JPanel();
		ButtonGroup group = new ButtonGroup();
		group.add( cwRadio );
		group.add( ccwRadio );
		rotationPanel.add( new JLabel( "Positive rotation of Phi is in which direction?" ) );
		// A stored value of 1 or more means clockwise. Anything else, including 0 and the -1 that
		// finish writes, means counter-clockwise.
		if( instConfig.getInt( "phiOrientation", 1 ) >= 1 )
			cwRadio.setSelected( true );
		else
			ccwRadio.setSelected( true );
		rotationPanel.add( cwRadio );
		rotationPanel.add( ccwRadio );
		// The direction panel spans columns 0 through 4 of row 4.
		panel.add( rotationPanel, "0 4 4 4" );

		Dimension dimension = new Dimension( DIAGRAM_SIZE, DIAGRAM_SIZE );
		diagram.setMinimumSize( dimension );
		diagram.setPreferredSize( dimension );
		diagram.setToolTipText( "<html>Use the sliders below to line the<br>components up with the physical instrument." );

		add( diagram );
		add( panel, BorderLayout.SOUTH );

		// These are set after the listeners are attached, so the sliders and the diagram show the
		// stored offsets. Any missing key falls back to 0.
		setPhiOffset( instConfig.getInt( "phiOffset", 0 ) );
		setStageOffset( instConfig.getInt( "stageOffset", 0 ) );
		for( int cam = 0; cam < cameraCount; cam++ )
			setCameraOffset( cam, cameraConfig[ cam ].getInt( "cameraOffset", 0 ) );
	}

	// Overridden Methods
	public String getTitle() {
		return "Camera Orientation";
	}

	public boolean isFillHorizontal() {
		return false;
	}

	public boolean isFillVertical() {
		return false;
	}

	// Public Methods
	public int getPhiOffset() {
		return phiSlider.getValue();
	}

	public void setPhiOffset( int angle ) {
		phiSlider.setValue( angle );
	}

	public int getStageOffset() {
		return stageSlider.getValue();
	}

	public void setStageOffset( int angle ) {
		stageSlider.setValue( angle );
	}

	public int getCameraOffset( int index ) {
		return cameraSlider[ index ].getValue();
	}

	public void setCameraOffset( int index, int angle ) {
		cameraSlider[ index ].setValue( angle );
	}
	
	public int getPhiOrientation() {
		// The result is always 1 or -1, which matches the test in the constructor.
		return ( cwRadio.isSelected() ? 1 : -1 );
	}
	
	public void setPhiOrientation( int dir ) {
		// A dir of 0 or any negative value selects counter-clockwise.
		if( dir > 0 )
			cwRadio.setSelected( true );
		else
			ccwRadio.setSelected( true );
	}

	// Private Methods
	private JSlider createSlider() {
		// -179 to 180 covers 360 whole degrees without having both -180 and +180.
		JSlider slider = new JSlider( -179, 180 );
		slider.setMajorTickSpacing( 5 );
		slider.setLabelTable( labelTable );
		slider.setPaintLabels( true );
		slider.addChangeListener( sliderListener );
		return slider;
	}

	private JComponent createAngleDisplay( final JSlider slider ) {
		final JTextField tf = new JTextField( 5 );
		tf.setEditable( false );

		slider.addChangeListener( new ChangeListener() {
			public void stateChanged( ChangeEvent e ) {
				int value = slider.getValue();
				// Only while dragging, the value is rounded to the nearest multiple of STEP_SIZE.
				// STEP_SIZE / 2 is 2 in integer maths, so remainders of 3 or 4 round away from
				// zero. For example, 8 becomes 10 and 7 becomes 5. Java's remainder takes the sign
				// of the value, so -8 gives -3, which becomes -10. -178 would round to -180, so it
				// is clamped to the minimum -179.
				if( slider.getValueIsAdjusting() ) {
					int remainder = value % STEP_SIZE;
					value -= remainder;
					if( remainder < 0 ) {
						if( Math.abs( remainder ) > STEP_SIZE / 2 )
							value -= STEP_SIZE;
						if( value < -179 )
							value = -179;
					}
					else if( remainder > 0 ) {
						if( remainder > STEP_SIZE / 2 )
							value += STEP_SIZE;
					}
					// setValue fires this listener again with the snapped value. Its remainder is
					// then 0, or the value is unchanged, so the repeat stops after one pass.
					slider.setValue( value );
				}
				tf.setText( Integer.toString( value ) );
			}
		} );

		return tf;
	}

	private JPanel createSliderPanel( JSlider slider, String name ) {
		JPanel panel = new JPanel( new BorderLayout( 5, 5 ) );
		JLabel label = new JLabel( name + ':' );
		label.setHorizontalAlignment( SwingConstants.RIGHT );
		label.setPreferredSize( new Dimension( 125, label.getPreferredSize().height ) );
		panel.add( label, BorderLayout.WEST );
		panel.add( slider );
		panel.add( createAngleDisplay( slider ), BorderLayout.EAST );
		return panel;
	}

	private void paintDiagram( Graphics2D g, Dimension dim ) {
		g.setColor( getBackground() );
		g.fillRect( 0, 0, dim.width, dim.height );
		// The origin is moved to the centre of the panel, so every item rotates about the middle
		// of the diagram.
		g.translate( dim.width / 2, dim.height / 2 );
		g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );

		// The base transform is saved and restored after each item. This way each rotation starts
		// from the centre and does not add to the one before it.
		AffineTransform transform = g.getTransform();
		// Java2D has y pointing down, so a positive angle turns the item clockwise on screen.
		g.transform( AffineTransform.getRotateInstance( Math.toRadians( stageSlider.getValue() ) ) );
		drawStage( g );
		g.setTransform( transform );

		g.transform( AffineTransform.getRotateInstance( Math.toRadians( phiSlider.getValue() ) ) );
		drawPhi( g );
		g.setTransform( transform );

		for( int i = 0; i < cameraSlider.length; i++ ) {
			g.transform( AffineTransform.getRotateInstance( Math.toRadians( cameraSlider[ i ].getValue() ) ) );
			drawCamera( g, i );
			g.setTransform( transform );
		}
	}

	private static void drawPhi( Graphics2D g ) {
		g.setColor( PHI_COLOR );
		g.setStroke( OBJECT_STROKE );
		g.drawArc( -PHI_RADIUS, -PHI_RADIUS, 2 * PHI_RADIUS, 2 * PHI_RADIUS, 0, 360 );
		// The zero mark is a line from radius 37 to 62 that crosses the phi circle at angle 0.
		int arrowBase = PHI_RADIUS - 13;
		g.drawLine( arrowBase, 0, arrowBase + 25, 0 );
		g.drawString( "0 phi", PHI_RADIUS + 2, -5 );
	}

	private static void drawStage( Graphics2D g ) {
		g.setColor( STAGE_COLOR );
		g.setStroke( OBJECT_STROKE );
		g.drawArc( -STAGE_RADIUS, -STAGE_RADIUS, 2 * STAGE_RADIUS, 2 * STAGE_RADIUS, 0, 360 );
		g.setStroke( LABEL_STROKE );
		// Axis arrows are drawn inside the stage circle
		int axis = STAGE_RADIUS - 8;
		g.drawLine( 0, -axis, 0, axis );
		g.drawLine( 0, -axis, ARROW_LENGTH, -axis + ARROW_LENGTH );
		g.drawLine( 0, -axis, -ARROW_LENGTH, -axis + ARROW_LENGTH );
		g.drawString( "+X", -axis + 3, -12 );
		g.drawLine( -axis, 0, axis, 0 );
		g.drawLine( axis, 0, axis - ARROW_LENGTH, -ARROW_LENGTH );
		g.drawLine( axis, 0, axis - ARROW_LENGTH, ARROW_LENGTH );
		g.drawString( "+Y", 7, -5 );
	}

	private static void drawCamera( Graphics2D g, int index ) {
		g.setColor( CAMERA_COLOR[ index ] );
		g.setStroke( OBJECT_STROKE );
		g.drawLine( CAMERA_RADIUS, 0, CAMERA_RADIUS - 10, -10 );
		g.drawLine( CAMERA_RADIUS, 0, CAMERA_RADIUS - 10, 10 );
		// The arc runs from 135 to 225 degrees of a 20-pixel circle centred on CAMERA_RADIUS. It
		// closes the back of the V drawn by the two lines above.
		g.drawArc( CAMERA_RADIUS - 10, -10, 20, 20, 135, 90 );
		g.setStroke( LABEL_STROKE );
		// The arrow runs inward from 70 to 55 pixels, and its head points toward the centre.
		int arrowPoint = CAMERA_RADIUS - 30;
		g.drawLine( CAMERA_RADIUS - 15, 0, arrowPoint, 0 );
		g.drawLine( arrowPoint, 0, arrowPoint + ARROW_LENGTH, ARROW_LENGTH );
		g.drawLine( arrowPoint, 0, arrowPoint + ARROW_LENGTH, -ARROW_LENGTH );
		g.drawString( "" + ( char )( 'A' + index ), CAMERA_RADIUS + 3, 3 );
	}

	/**
	 * Writes the angles and the phi direction under the keys the instrument and the cameras read.
	 */
	protected void finish() {
		// The phi direction is stored as 1 or -1 from getPhiOrientation.
		instConfig.setInt( "phiOffset", getPhiOffset() );
		instConfig.setInt( "stageOffset", getStageOffset() );
		instConfig.setInt( "phiOrientation", getPhiOrientation() );
		for( int cam = 0; cam < cameraConfig.length; cam++ )
			cameraConfig[ cam ].setInt( "cameraOffset", getCameraOffset( cam ) );
	}

	public static void main( String[] args ) {
		JFrame frame = new JFrame( "Orientation Diagram" );
		frame.setContentPane( new OrientationScreen() );
		frame.setDefaultCloseOperation( JFrame.EXIT_ON_CLOSE );
		frame.pack();
		frame.setVisible( true );
	}

}
