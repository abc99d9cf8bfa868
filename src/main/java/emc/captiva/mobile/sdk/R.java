package emc.captiva.mobile.sdk;

/** Stubbed class to replace the generated R class. */
public final class R
{
    /** Stubbed class to replace the generated R.id class. */
	public static final class id 
	{
        private id()
        {
            // Empty
        }

        public static final int QuadrilateralCropLayout = 2131165206;

        public static final int id_quadcropview = 2131165362;
        public static final int id_quadcropbackbutton = 2131165359;
        public static final int id_quadcropbuttonspace = 2131165360;
        public static final int id_quadcropcropbutton = 2131165361;

        public static final int id_guidelinesview;
        public static final int id_buttonlayout;
        public static final int id_capturebutton;
        public static final int id_centerspace;

        public static final int ImageView;

        public static final int QuadrilateralCropView;

        public static final int CropBackButton       = 2131165196;
        public static final int CropButtonSpace      = 2131165197;
        public static final int CropSubmitButton     = 2131165198;

        public static final int ImageBar             = 2131165202;
        public static final int BottomBar            = 2131165194;

        static
        {
            ImageView = 2131165203;
            QuadrilateralCropView = 2131165207;
            id_buttonlayout = 2131165355;
            id_capturebutton = 2131165356;
            id_centerspace = 2131165357;
            id_guidelinesview = 2131165358;
        }
    }

    /** Stubbed class to replace the generated R.layout class. */
	public static final class layout 
	{
        private layout()
        {
            // Empty
        }

        public static final int activity_quadrilateral_crop;

        static
        {
            activity_quadrilateral_crop = 0x7f09001e;
        }
	}

	/** Stubbed class to replace the generated R.string class. */
	public static final class string 
	{
        private string()
        {
            // Empty
        }

		public static final int Button_Back   = 0x7f0c0000;
        public static final int Button_Crop   = 0x7f0c0001;

        public static final int General_Image                   = 0x7f0c003b;
    }

    /** Stubbed class to replace the generated R.drawable class. */
	public static final class drawable
    {
        private drawable()
        {
            // Empty
        }

        public static final int check;
        public static final int overlay_back;
        public static final int overlay_camera;
        public static final int overlay_focusred;
        public static final int overlay_levelred;
        public static final int overlay_lightred;
        public static final int overlay_movementred;
        public static final int overlay_quality;
        public static final int overlay_torch;
        public static final int quadback;
        public static final int quadcrop;

        static
        {
            check       = 0x7f060063;
            overlay_back = 0x7f0600d2;
            overlay_camera = 0x7f0600d3;
            overlay_focusred = 0x7f0600d4;
            overlay_levelred = 0x7f0600d5;
            overlay_lightred = 0x7f0600d6;
            overlay_movementred = 0x7f0600d7;
            overlay_quality = 0x7f0600d8;
            overlay_torch = 0x7f0600d9;
            quadback = 0x7f0600dd;
            quadcrop = 0x7f0600de;
        }
    }

    private R()
    {
        // Empty
    }
}
