package cl.lanvivo.alerta;

public final class R {
    private R() {}

    public static final class color {
        private color() {}

        public static int navy = 0x7f05000f;
        public static int navy_suave = 0x7f050010;
        public static int rojo = 0x7f050013;
        public static int rojo_apretado = 0x7f050014;
        public static int tenue = 0x7f050015;
        public static int turquesa = 0x7f050016;
        public static int turquesa_fuerte = 0x7f050017;
        public static int turquesa_tinta = 0x7f050018;
    }

    public static final class drawable {
        private drawable() {}

        public static int escudo_blanco = 0x7f070013;
        public static int escudo_widget = 0x7f070014;
        public static int fondo_icono = 0x7f070015;
        public static int logo_lanvivo = 0x7f07001e;
        public static int wid_boton_confirmar = 0x7f07002c;
        public static int wid_boton_rojo = 0x7f07002d;
        public static int wid_cancelar = 0x7f07002e;
        public static int wid_fondo = 0x7f07002f;
    }

    public static final class id {
        private id() {}

        public static int wid_boton = 0x7f080062;
        public static int wid_cancelar = 0x7f080063;
        public static int wid_escudo = 0x7f080064;
        public static int wid_marca = 0x7f080065;
        public static int wid_pie = 0x7f080066;
        public static int wid_rotulo = 0x7f080067;
    }

    public static final class layout {
        private layout() {}

        public static int wid_alerta = 0x7f0a0009;
    }

    public static final class mipmap {
        private mipmap() {}

        public static int ic_launcher = 0x7f0b0000;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c0001;
        public static int wid_descripcion = 0x7f0c0069;
    }

    public static final class style {
        private style() {}

        public static int Tema_Alerta = 0x7f0d0005;
    }

    public static final class xml {
        private xml() {}

        public static int red = 0x7f0f0000;
        public static int rutas_archivos = 0x7f0f0001;
        public static int wid_alerta_info = 0x7f0f0002;
    }
}
