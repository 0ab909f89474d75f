package ma.omaisa.aghani.Nightcorn;

final class ViewAttributes {
    static final class Styleable {
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
