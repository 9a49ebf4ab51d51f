package com.peltelin.UMSports.library;

public class Constants {
    
    /**
     * Base URL of the web service
     */	
    public static final String BASE_URL = "https://api.fitnessportal.example/gym/";
    
    /**
     * Defining Contents Type
     */
	public static final String CONTENT_TYPE_JSON = "application/json";
	public static final String CONTENT_TYPE_PDF = "application/pdf";
	
    /**
     * Define relative urlResources for loading resources from our Server
     */	
    public static final String USERS_URL = "apiUsers.php";
    /**
     * Each endpoint is a script plus a ?method= query, so several calls share one script.
     */
    public static final String LOGIN_URL = USERS_URL + "?method=getUserRestrict";
    public static final String LOGIN_URL_TABLET= USERS_URL + "?method=loginUserClientTablet";
    public static final String REGIST_URL= USERS_URL + "?method=registClient";
    public static final String GROUPCLASSES_URL= "apiGroupClasses.php";
    public static final String ADD_RESERVATION_URL= GROUPCLASSES_URL + "?method=addReservationOfClientToActivityGroupClasses";
    public static final String ADD_RESERVATION_URL_GUEST_MEMBER= GROUPCLASSES_URL + "?method=addReservationOfClientToActivityGroupClassesGuestMember"; 
    /**
     * This one carries no method parameter.
     */
    public static final String REMOVE_RESERVE_OF_PT= USERS_URL;    
    public static final String INSERT_RESERVATION_OF_PT_NEW= "apiPTServices.php?method=addReservationOfPtNew";
    public static final String INSERT_RESERVATION_OF_PT_OLD= "apiPTServices.php?method=addReservationOfPtOld";
    public static final String SEND_EMAIL_TO_CLIENTS= "api.php?method=getSendEmailToClients";
    public static final String URL_FINALIZE_TRAINING_PLAN= "api.php?method=finishTrainingPlanOfClient";
    public static final String SEND_CODE_TO_CLIENT= USERS_URL + "?method=sendRegisterCodeToClient";
    public static final String URL_GET_DETAILS_GROUP_CLASSES= GROUPCLASSES_URL + "?method=getDetailsGroupClassFromEmployee";    
    
    public static final String ALL_GYMS_URL_CONF = USERS_URL + "?method=getConfigurationsDataTablet";
    
    /**
     * Unlike the other paths, this one starts with a slash.
     */
    public static final String PRINT_API_TRAINING_PLAN_URL = "/pdf.php";
    public static final String TRAINING_PLAN_URL = "api.php";
    
    /**
     * Takes a JSON body with gymName and numSocio and answers with successVerifyStateOfClient.
     */
    public static final String VERIFY_STATE_OF_CLIENT = USERS_URL + "?method=verifyStateOfClient";    
    
    /**
     * These are bare method names, with no script path.
     */
    public static final String CHECK_LICENSE_TABLETS = "checkLicenseTablets";
    public static final String CHECK_LICENSE_TABLETS_VENDOR_ID = "checkLicenseTabletsVendorId";    
    
    
	/**
	 * Intervals Gym
	 */
	public static final int MAX_G_MG_25 = 16;
	/**
	 * In every group the values never fall from _25 to _65. Some rows repeat, such as G at _55 and
	 * _65, both 25.
	 */
	public static final int MAX_G_MG_35 = 20;
	public static final int MAX_G_MG_45 = 23;
	public static final int MAX_G_MG_55 = 25;
	public static final int MAX_G_MG_65 = 25;

	public static final int MAX_E_MG_25 = 10;
	public static final int MAX_E_MG_35 = 15;
	public static final int MAX_E_MG_45 = 18;
	public static final int MAX_E_MG_55 = 20;
	public static final int MAX_E_MG_65 = 21;

	public static final int MAX_B_MG_25 = 24;
	public static final int MAX_B_MG_35 = 24;
	public static final int MAX_B_MG_45 = 29;
	public static final int MAX_B_MG_55 = 30;
	public static final int MAX_B_MG_65 = 30;

	public static final int MAX_W_MG_25 = 20;
	public static final int MAX_W_MG_35 = 22;
	public static final int MAX_W_MG_45 = 25;
	public static final int MAX_W_MG_55 = 27;
	public static final int MAX_W_MG_65 = 27;
	
	/**
	 * Intervals Center
	 */
	public static final int W_MAX_G_MG_25 = 25;
	/**
	 * Each W_ value is at least its counterpart above; for example, W_MAX_G_MG_25 is 25 against
	 * MAX_G_MG_25 at 16.
	 */
	public static final int W_MAX_G_MG_35 = 25;
	public static final int W_MAX_G_MG_45 = 29;
	public static final int W_MAX_G_MG_55 = 31;
	public static final int W_MAX_G_MG_65 = 32;

	public static final int W_MAX_E_MG_25 = 19;
	public static final int W_MAX_E_MG_35 = 20;
	public static final int W_MAX_E_MG_45 = 23;
	public static final int W_MAX_E_MG_55 = 25;
	public static final int W_MAX_E_MG_65 = 26;

	public static final int W_MAX_B_MG_25 = 31;
	public static final int W_MAX_B_MG_35 = 33;
	public static final int W_MAX_B_MG_45 = 36;
	public static final int W_MAX_B_MG_55 = 38;
	public static final int W_MAX_B_MG_65 = 38;

	public static final int W_MAX_W_MG_25 = 28;
	public static final int W_MAX_W_MG_35 = 29;
	public static final int W_MAX_W_MG_45 = 32;
	public static final int W_MAX_W_MG_55 = 34;
	public static final int W_MAX_W_MG_65 = 35;
	
    /**
     * Defining webservices and customClasses
     */
	public static final String WEB_SERVICES_GYM_NAME = "UMSports";
	public static final String GYM_NAME = "UMSports";
	/**
	 * All the image URLs below embed this name, so changing it moves every image path.
	 */
	public static final String AMAZON_GYM_NAME = "UMSports";
	public static final String GYM_NAME_SHORT = "UMSports";

    /**
     * Defining Aplication PREFS_NAME
     */
	public static final String PREFS_NAME = "com.onvirtualgym.tablet";
	
    /**
     * Defining Aplication Update Code
     */
	public static final String CODIGO_ATUALIZAR_APP = "1234598765";
	
    /**
     * Member code used for printing
     */
	public static final String CODIGO_SOCIO_IMPRIMIR = "0000";	

    /**
     * Defining Amazon Url
     */	
    public static final String AMAZON_IMAGES_URL = "https://s3.amazonaws.com/VirtualGYM/images/"+AMAZON_GYM_NAME+"/exercises/";
    /**
     * Same bucket prefix as AMAZON_IMAGES_URL, differing only in the final folder under the gym
     * name.
     */
    public static final String AMAZON_USER_IMAGES_URL = "https://s3.amazonaws.com/VirtualGYM/images/"+AMAZON_GYM_NAME+"/users/";
    public static final String AMAZON_USER_IMAGES_URL_PROF = "https://s3.amazonaws.com/VirtualGYM/images/"+AMAZON_GYM_NAME+"/users/employees/";
    public static final String AMAZON_USER_IMAGES_URL_GROUP_CLASSES = "https://s3.amazonaws.com/VirtualGYM/images/"+AMAZON_GYM_NAME+"/group_classes/mobile/";
    
    /**
     * Variavel para usar o modulo de planos de treinos
     */
    public static int MODULO_PLANOS_TREINO = 1;
    	
    /**
     * Variavel para usar o modulo de reserva de aulas
     */
    public static int MODULO_RESERVA_AULAS = 1;
	
    /**
     * Variavel para usar o modulo de sessões de pt
     */
    public static int MODULO_SESSAO_PT = 1;
    

    /**
     * Este ginásio está habilitado para mostrar os exercicios diferentes dos outros ginásios
     * 
     */
    public static String[] VERIFY_GYM_EXERCISES = new String[] { "UMSports" };

    
    /**
     * Estes ginásios estão habilitados para mostrar as aulas em grupo
     * 
     */
    public static String[] VERIFY_GYM_GROUP_CLASSES = new String[] {"Alive Fitness Club" };
    
    /**
     * Alterar o layout para imprimir o ajax quando clicar num exercicio diferente
     * 
     */
    public static String[] VERIFY_GYM_GROUP_CLASSES_PRINTER = new String[] { "Be Fit" };
    
    /**
     * Alterar o layout para imprimir o ajax quando clicar num exercicio diferente. Este ginásio não vai carregar o num sócio após imprimir
     * 
     */
    public static String[] VERIFY_GYM_GROUP_CLASSES_PRINTER_WHITHOUT_NUM_CLIENT = new String[] { "Phive" };

    /**
     * Estes ginásios estão habilitados para mostrar as sessões de pt
     */    
	public static String[] VERIFY_GYM_PT = new String[] { "Ginásio Tripla Forma", "Alma Fitness" };
}
