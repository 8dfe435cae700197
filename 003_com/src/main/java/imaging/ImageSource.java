package imaging;

// SKELETON-H9
public class ImageSource
{
}
